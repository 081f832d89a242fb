/*
 * Checks the track info dialog reached through context-menu group 6, with tag data fed to
 * Robolectric's shadow MediaMetadataRetriever and status pages answered by TestServer. Most tests
 * open screen B through openB, which saves a four-row list and keeps the controller so a test can
 * recreate the screen as a rotation. info picks the menu entry, and awaitInfo polls the main
 * looper until the info dialog shows. The last tests call MetadataLoader directly to pin down how
 * a status page is parsed and which error code each failure gives.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track info dialog (context-menu group 6): asset tags, remote tags, live stream status,
 * cancel, failure endings and rotation, then the status page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live row's uri; its status lookups in these tests reach /7.html on the same host, which
     * each test answers itself.
     */
    private static final String LIVE = TestServer.BASE_URL + "/live";
    /**
     * By the assertions below, the fields are current listeners, status (1 shows as Online), peak,
     * max, unique listeners and bitrate; everything after the sixth comma, commas included, is the
     * song title.
     */
    private static final String STATUS = "<html><body>5,1,9,100,4,128,Song, with comma</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio553176> controller;

    @Before
    public void withoutServices() {
        // Both services are declared unbindable, so the screens' bindService calls fail and these
        // tests run without playback or cache services.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    @Test
    public void assetTagsShowOnBothScreens() throws Exception {
        // The shadow retriever finds tags by data source; an asset's is named by its offset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built the same way as the transform above, so the shadow finds the tags for
        // the asset's descriptor.
        String key = "asset@" + app.getAssets().openFd("audio/morning.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The same asset row, row 0, is checked on both screens.
        for (Activity screen : new Activity[]{Robolectric.buildActivity(Audio553174.class).setup().get(), openB()}) {
            Dialog d = info(screen, 0);
            assertEquals("Morning", text(d, R.id.title_text));
            assertEquals("Artist", text(d, R.id.artist_text));
            assertEquals("2020", text(d, R.id.year_text));
            // An asset shows no album or status, so those sections stay hidden and text gives
            // null.
            assertNull(text(d, R.id.album_text));
            assertNull(text(d, R.id.shoutcast_text));
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The button click posts the dismiss, and idle runs it before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void remoteFileTagsShow() throws Exception {
        // The shadow retriever reads no network: it has the tags registered for the uri.
        ShadowMediaMetadataRetriever.addMetadata(TestServer.BASE_URL + "/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog d = info(openB(), 1);
        assertEquals("Remote", text(d, R.id.title_text));
        assertEquals("Album", text(d, R.id.album_text));
    }

    @Test
    public void liveStatusShowsAndAFailedPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // TestServer(null) serves no files. The handler answers the first request with the status
        // page and every later request with 404, counting the requests in asked.
        try (TestServer server = new TestServer(null).handle("/7.html", exchange -> {
            boolean first = asked.incrementAndGet() == 1;
            exchange.sendResponseHeaders(first ? 200 : 404, first ? STATUS.length() : -1);
            exchange.getResponseBody().write(first ? STATUS.getBytes() : new byte[0]);
            exchange.close();
        })) {
            Audio553176 b = openB();
            Dialog d = info(b, 2);
            // The page's song title follows the row's title after a blank line.
            assertEquals("Live\n\nSong, with comma", text(d, R.id.title_text));
            assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    text(d, R.id.shoutcast_text));
            // Dropping dialog 2 makes the next showDialog create and fill a fresh dialog.
            close(b, d);
            // This second request gets the 404, so the dialog has only the row title and no status
            // section.
            d = info(b, 2);
            assertEquals("Live", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            close(b, d);
            // The third show sends no request, so asked stays at 2: the uri that failed is
            // remembered and not asked again.
            assertEquals("Live", text(info(b, 2), R.id.title_text));
            assertEquals(2, asked.get());
            // The saved keys bring back the shown dialog and the remembered uri after a rotation.
            b = controller.recreate().get();
            b.showDialog(2);
            assertEquals("Live", text(awaitInfo(), R.id.title_text));
            assertEquals(LIVE, b.lastBadUri);
        }
    }

    @Test
    public void progressCancelsAndAPendingLookupRestartsAfterRotation() throws Exception {
        // asked is released whenever a request reaches the server; answer holds each reply back
        // until the test releases it, or for up to 5 seconds.
        Semaphore asked = new Semaphore(0);
        Semaphore answer = new Semaphore(0);
        try (TestServer server = new TestServer(null).handle("/7.html", exchange -> {
            asked.release();
            try {
                answer.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, STATUS.length());
            exchange.getResponseBody().write(STATUS.getBytes());
            exchange.close();
        })) {
            Audio553176 b = openB();
            // Group 6 with item id 2 selects track info for row 2, the live stream.
            b.onContextItemSelected(new RoboMenu(b).add(6, 2, 0, "info"));
            assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
            // The latest dialog here is the progress dialog, dialog 3, cancelled while the request
            // is still held.
            ShadowDialog.getLatestDialog().cancel();
            answer.release();
            // The sleep lets the held reply finish on the server thread before the looper runs its
            // result.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // After the cancel, the late answer brings up neither the progress dialog nor the info
            // dialog.
            assertNull(shadowOf(b).getDialogById(3));
            assertNull(shadowOf(b).getDialogById(2));

            b.onContextItemSelected(new RoboMenu(b).add(6, 2, 0, "info"));
            assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
            // The screen is recreated while the second request is held. showDialog(3) on the new
            // instance starts a third request, and release(2) then frees both held replies.
            b = controller.recreate().get();
            b.showDialog(3);
            assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
            answer.release(2);
            assertEquals("Live\n\nSong, with comma", text(awaitInfo(), R.id.title_text));
        }
    }

    @Test
    public void failuresEndAsEachScreenSays() throws Exception {
        Audio553176 b = openB();
        // Row 3 names an asset that does not exist, so the dialog shows the row's own title and
        // description.
        Dialog d = info(b, 3);
        assertEquals("Missing", text(d, R.id.title_text));
        assertEquals("Gone", text(d, R.id.description_text));
        // Dialog 3 with no item pending: each screen removes it and tells so.
        for (Activity screen : new Activity[]{b, Robolectric.buildActivity(Audio553174.class).setup().get()}) {
            ShadowToast.reset();
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getDialogById(3));
        }
        // An asset's lookup restored while the list loads again ends in the item's own fields.
        Bundle saved = new Bundle();
        // A one-row asset item, saved under the key GettingTrackInfo that the screen restores a
        // pending lookup from.
        saved.putParcelable("GettingTrackInfo", new Playlist.PlaylistBuilder((String) null, null).addTracks(
                new String[]{"morning.wav"}, new String[]{"Morning"}, null, new String[]{"asset"}).build().getItem(0));
        Activity restored = Robolectric.buildActivity(Audio553176.class).setup(saved).get();
        restored.showDialog(3);
        assertEquals("Morning", text(awaitInfo(), R.id.title_text));
    }

    @Test
    public void statusPageRules() {
        // Tag case and the spaces around the fields do not matter: " A, B " comes back as "A, B",
        // and a status of 0 is kept.
        TrackMetadata m = MetadataLoader.parse("<HTML><BODY> 5,0,9,100,4,64,A, B </BODY></HTML>");
        assertEquals(5, m.currentListeners);
        assertEquals(0, m.status);
        assertEquals(4, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        assertEquals("A, B", m.getSongTitle());
        // Without any tags, an empty seventh field gives an empty title, not null.
        assertEquals("", MetadataLoader.parse("1,1,1,1,1,1,").getSongTitle());
        // Six fields give null, and so does a field that is not a number.
        assertNull(MetadataLoader.parse("<body>1,1,1,1,1,Song</body>"));
        assertNull(MetadataLoader.parse("<body>1,1,x,1,1,1,Song</body>"));
    }

    @Test
    public void errorCodesTellWhetherAUriEverGivesInfo() throws Exception {
        // Port 1: nothing listens, a transient failure.
        assertEquals("-2 empty", lookup("http://127.0.0.1:1/live"));
        try (TestServer server = new TestServer(null).put("/7.html", "<body>no status</body>", "text/html")) {
            // A page without status fields gives code -1. In both cases onError comes first, then
            // onResolved with TrackMetadata.empty(); for example, "-2 empty" is onError(uri, -2)
            // followed by empty.
            assertEquals("-1 empty", lookup(LIVE));
        }
    }

    /** Runs a status lookup and tells its error code and whether it resolved to empty(). */
    private static String lookup(String uri) throws InterruptedException {
        StringBuilder ends = new StringBuilder();
        new MetadataLoader(new MetadataLoader.ResolveListener() {
            @Override
            public void onResolved(TrackMetadata info) {
                // Compared by identity, so only the shared empty() instance counts as "empty".
                ends.append(info == TrackMetadata.empty() ? "empty" : "info");
            }

            @Override
            public void onError(String failed, int errCode) {
                // "wrong uri" marks an error reported for a uri other than the one asked for.
                ends.append(failed.equals(uri) ? errCode + " " : "wrong uri ");
            }
        }).execute(uri);
        // Waits for an onResolved ending, up to 500 rounds; an onError alone does not end the
        // wait.
        for (int i = 0; i < 500 && !ends.toString().matches(".*(empty|info)"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ends.toString();
    }

    /** Saves B's list (asset, remote file, live stream, missing asset) and opens B on it. */
    private Audio553176 openB() throws Exception {
        // The four rows, by position: 0 an asset, 1 a remote file, 2 a live stream, and 3 a
        // missing asset described as "Gone".
        Playlist list = new Playlist.PlaylistBuilder(Audio553176.class.getName(), "B").addTracks(
                new String[]{"morning.wav", TestServer.BASE_URL + "/remote.wav", LIVE, "missing.wav"},
                new String[]{"Morning", "Remote", "Live", "Missing"},
                new String[]{"", "", "", "Gone"},
                new String[]{"asset", "remote", "live stream", "asset"}).build();
        controller = TestHost.open(list);
        return controller.get();
    }

    /** Picks "track info" for the row and waits for the info dialog. */
    private static Dialog info(Activity screen, int position) throws InterruptedException {
        // Group 6 picks track info, and the item id names the row.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, "info"));
        return awaitInfo();
    }

    private static Dialog awaitInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Other dialogs, such as the progress dialog, have no title_text view, so polling
            // passes over them until the info dialog shows.
            if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No track info dialog");
    }

    /**
     * Cancels the info dialog and drops it: Robolectric's showDialog prepares a dialog only when
     * it creates it (and restores none after a rotation), where the platform prepares it on
     * every show.
     */
    private static void close(Activity screen, Dialog d) {
        d.cancel();
        // Dialog id 2 is the info dialog.
        screen.removeDialog(2);
    }

    /** The text of a shown section, or null when it is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
