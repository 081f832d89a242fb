/*
 * Drives Audio553174_PlaylistManager and Audio553176_PlaylistManager by handing LOAD, SAVE, EXPAND
 * and CANCEL intents to one service instance. It then waits for the manager's result broadcasts.
 * Each manager keeps its list in a static slot: tests set it before a save or an expand, and clear
 * it before a load so that what they read back came from the file. Results can arrive from other
 * threads, so await keeps running the looper until the named broadcast appears. The expand tests
 * also start an AudioService whose autoplay request waits on a list id, and check that it ends up
 * holding the manager's own list.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist managers' load, expand, save and cancel jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-name prefix that both managers share. The action and broadcast prefixes differ per
     * manager: B for Audio553176 and A for Audio553174.
     */
    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.PlaylistManager.extra.";
    private static final String B = "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.";
    private static final String A = "com.normerio.AlanWalkerBestSOng.Audio553174.PlaylistManager.";
    private static final String FILE = "Audio553176_playlist.json";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000. Passed as the maximum age that a
     * saved list may have and still load.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * Created on the first start() and reused afterwards, so a CANCEL reaches the same instance
     * that runs the EXPAND. It is null again for each test.
     */
    private Service manager;
    /**
     * Pre-incremented on each start, so the first command gets start id 1 and every later one a
     * new id.
     */
    private int startId;

    @Before
    public void listen() {
        // A fresh broadcast manager per test keeps one test's broadcasts out of the next.
        TestHost.newBroadcastManager();
        List<String> actions = new ArrayList<>();
        // Records every result broadcast under both managers' prefixes, so await can match by the
        // name suffix alone.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            actions.add(B + "broadcast." + name);
            actions.add(A + "broadcast." + name);
        }
        broadcasts = TestHost.record(actions.toArray(new String[0]));
    }

    @Test
    public void savedListLoadsWhileFreshAndNotOnceStale() throws Exception {
        Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"morning.wav", "evening.wav"}, null, null, null).build());
        // Saves the two-track list to FILE through the manager.
        start(Audio553176_PlaylistManager.class, new Intent(B + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");

        // Clears the slot, so the list read back after loading must come from the file.
        Audio553176_PlaylistManager.setCurrentPlaylist(null);
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("id", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Reading the status gives FRESH after a load within the one-day limit.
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
        // No file has been written yet in this test, so the load reports NOT_FOUND.
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A file that exists but is not valid JSON reports ERROR_LOADING instead of NOT_FOUND.
        write("{ not json");
        start(Audio553176_PlaylistManager.class, load(B, DAY));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void failedFetchKeepsTheOtherRowsForTheWaitingPlayer() throws Exception {
        Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("fetched", "name").build());
        // The player asks to autoplay index 1 of "fetched" before the expansion runs, so it waits
        // for that list.
        AudioService player = waitingFor("fetched");
        try (TestServer server = new TestServer(null)) {
            start(Audio553176_PlaylistManager.class, expand(false));
            await("PLAYLIST_EXPANDED");
        }
        // After the expansion, the list still has two rows, the first being morning.wav, and the
        // waiting player holds this same instance.
        Playlist list = Audio553176_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, list.size());
        assertEquals("morning.wav", list.getUri(0));
        assertSame(list, player.getPlaylist());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The handler signals when the playlist request arrives, then blocks for up to 5 s, so the
        // expansion is still running when CANCEL is sent.
        try (TestServer server = new TestServer().handle("/Audio553176.m3u", exchange -> {
            asked.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the server thread can still
                // see the interrupt.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        })) {
            Audio553176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
            // SAVE_AFTER_EXPANDING is true, yet no file may appear once the expansion is
            // cancelled.
            start(Audio553176_PlaylistManager.class, expand(true));
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // CANCEL goes to the same manager instance while the request is still blocked. Only
            // after that is the handler released to answer 404.
            start(Audio553176_PlaylistManager.class, new Intent(B + "action.CANCEL"));
            release.countDown();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void otherManagerExpandsForTheWaitingPlayerSavesAndLoads() throws Exception {
        // Same flow for the Audio553174 manager: expand from its resource arrays, save, then load
        // the file back.
        Audio553174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("built", "name").build());
        AudioService player = waitingFor("built");
        start(Audio553174_PlaylistManager.class, new Intent(A + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553174_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553174_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553174_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553174_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio553174_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_SAVED");
        // The waiting player receives the manager's current list itself, not a copy.
        assertSame(Audio553174_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        Audio553174_PlaylistManager.setCurrentPlaylist(null);
        start(Audio553174_PlaylistManager.class, load(A, DAY).putExtra(EXTRA + "FILENAME", "Audio553174_playlist.json"));
        await("PLAYLIST_LOADED");
        // The loaded list has the three rows that came from the resource arrays, and getStatus
        // reports FRESH.
        assertEquals(3, Audio553174_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(LoadStatus.FRESH, Audio553174_PlaylistManager.getStatus(app));
    }

    /** A playback service whose autoplay request waits for the list with this id. */
    private static AudioService waitingFor(String playlistId) throws Exception {
        // Gives every track a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Runs the work the new service posted while it was created, before it gets its first
        // command.
        TestHost.idle();
        // The list id matches no list the service holds, so the request waits for that list to
        // arrive and then plays index 1.
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("com.normerio.AlanWalkerBestSOng.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.normerio.AlanWalkerBestSOng.extra.TRACK_INDEX", 1), 0, 1);
        return player;
    }

    /**
     * A max age of 0 is the case that loads a saved file regardless of its age.
     */
    private static Intent load(String prefix, long maxAge) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Points the Audio553176 manager at its own resource arrays and FILE. The save flag decides
     * whether the expanded list is written.
     */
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
        // MODE_PRIVATE replaces any earlier contents of FILE in the app's files directory.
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

    /** Waits up to 10 s for the next broadcast with this name, and takes it. */
    private Intent await(String name) throws Exception {
        // Uses TestHost.idle as the step run while waiting, so posted results get a chance to
        // arrive.
        return TestHost.await(broadcasts, name, TestHost::idle);
    }
}
