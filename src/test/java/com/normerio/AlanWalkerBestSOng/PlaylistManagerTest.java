package com.normerio.AlanWalkerBestSOng;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' load, expand, save and cancel jobs, and the expandable screen end to end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.";
    private static final String B = "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.";
    private static final String A = "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.";
    private static final String FILE = "Audio553176_playlist.json";
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Service manager;
    private int startId;

    @Before
    public void listen() {
        // A new broadcast manager, so the receivers of screens left by earlier tests hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(B + "broadcast." + name);
            filter.addAction(A + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void savedListLoadsWhileFreshAndNotOnceStale() throws Exception {
        Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"morning.wav", "evening.wav"}, null, null, null).build());
        start(Audio553176_PlaylistManager.class, new Intent(B + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");

        Audio553176_PlaylistManager.setCurrentPlaylist(null);
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("id", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, Audio553176_PlaylistManager.readStatus(app));
        assertEquals("evening.wav", Audio553176_PlaylistManager.getCurrentPlaylist().getUri(1));

        // Saved at time 0: older than a day, so stale; a max age of 0 takes it anyway.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        write(json.put("timestamp", 0L).toString());
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(Audio553176_PlaylistManager.class, load(B, 0));
        await("PLAYLIST_LOADED");
    }

    @Test
    public void missingOrUnreadableListIsNotLoaded() throws Exception {
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        write("{ not json");
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePlaylistRowAndSaves() throws Exception {
        try (TestServer server = new TestServer()) {
            Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
            start(Audio553176_PlaylistManager.class, expand(true));
            await("PLAYLIST_EXPANDED");
            await("PLAYLIST_SAVED");
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist saved = loader.getPlaylist(app);
        assertEquals(4, saved.size());
        assertEquals("http://127.0.0.1:8765/remote.wav", saved.getUri(2));
        assertTrue(saved.getItem(2).isCacheable());
        assertTrue(saved.getItem(3).type.isLiveStream());
        assertTrue(saved.hasSameOrder(Audio553176_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void failedFetchKeepsTheOtherRows() throws Exception {
        Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        try (TestServer server = new TestServer(null)) {
            start(Audio553176_PlaylistManager.class, expand(false));
            await("PLAYLIST_EXPANDED");
        }
        Playlist list = Audio553176_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, list.size());
        assertEquals("morning.wav", list.getUri(0));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try (TestServer server = new TestServer().handle("/Audio553176.m3u", exchange -> {
            asked.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        })) {
            Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
            start(Audio553176_PlaylistManager.class, expand(true));
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            start(Audio553176_PlaylistManager.class, new Intent(B + "action.CANCEL"));
            release.countDown();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void otherManagerExpandsSavesAndLoads() throws Exception {
        Audio553174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        start(Audio553174_PlaylistManager.class, new Intent(A + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553174_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553174_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553174_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553174_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio553174_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_SAVED");
        Audio553174_PlaylistManager.setCurrentPlaylist(null);
        start(Audio553174_PlaylistManager.class, load(A, DAY).putExtra(EXTRA + "FILENAME", "Audio553174_playlist.json"));
        await("PLAYLIST_LOADED");
        assertEquals(3, Audio553174_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(LoadStatus.FRESH, Audio553174_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandableScreenExpandsSavesRefreshesAndReloads() throws Exception {
        TestHost.bindServices();
        try (TestServer server = new TestServer()) {
            ActivityController<Audio553176> screen = Robolectric.buildActivity(Audio553176.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
            // No saved list yet: the load fails and the screen expands, showing progress meanwhile.
            forwardToManager();
            assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertNotNull(refresh.getActionView());
            forwardToManager();
            await("PLAYLIST_EXPANDED");
            await("PLAYLIST_SAVED");
            assertNull(refresh.getActionView());
            assertEquals(4, list.getAdapter().getItemCount());

            screen.get().onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            forwardToManager();
            await("PLAYLIST_EXPANDED");
            assertNull(refresh.getActionView());
            await("PLAYLIST_SAVED");

            // The list saved on stop is the one reloaded on restart.
            app.deleteFile(FILE);
            screen.pause().stop();
            forwardToManager();
            await("PLAYLIST_SAVED");
            screen.restart().resume();
            forwardToManager();
            await("PLAYLIST_LOADED");
            assertEquals(4, list.getAdapter().getItemCount());
            screen.pause().stop().destroy();
        }
    }

    private static Intent load(String prefix, long maxAge) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(boolean save) {
        return new Intent(B + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553176_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553176_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553176_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553176_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Hands the intent to one manager instance, as startService would. */
    private void start(Class<? extends Service> managerClass, Intent intent) {
        if (manager == null) {
            manager = Robolectric.buildService(managerClass).create().get();
        }
        manager.onStartCommand(intent, 0, ++startId);
    }

    /** Runs the manager intents the screen has started. */
    private void forwardToManager() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio553176_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                start(Audio553176_PlaylistManager.class, intent);
            }
        }
    }

    /** Waits up to 10 s for the next broadcast with this name, and takes it. */
    private Intent await(String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("." + name)) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + name + " broadcast; got " + broadcasts);
    }
}
