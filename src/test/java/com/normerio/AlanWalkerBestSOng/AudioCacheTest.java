/*
 * Drives the real FileDownloader, AudioCacheService, AudioService and the Audio553176 screen under
 * Robolectric. TestServer serves the audio over HTTP, and TestHost records local broadcasts and
 * binds services. Robolectric only records startService calls, so pump drains the started intents
 * into one instance per service class, idles the main looper and sleeps briefly, and await repeats
 * pump until the named broadcast appears. Each test starts from a fresh broadcast manager and
 * empty static cache maps. Most steps wait on a broadcast before checking state, since the work
 * finishes asynchronously.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the audio cache: the downloader, the cache service with its file services, and the
 * screens' cache menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of every action and broadcast name used below.
     */
    private static final String P = "com.normerio.AlanWalkerBestSOng.";
    private static final String EXTRA = P + "extra.";
    private static final String URI = TestServer.BASE_URL + "/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled through TestHost.record; await looks in it for the named broadcast and takes it.
     */
    private List<Intent> broadcasts;
    /**
     * Keyed by class name, so each service class has one instance that every start reaches.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final byte[] audio = new byte[50000];
    /**
     * Grows by one per start, like the start ids Android hands a service.
     */
    private int startId;

    @Before
    public void listen() {
        TestHost.newBroadcastManager();
        broadcasts = TestHost.record(P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.DOWNLOADED",
                P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.DELETED", P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheLoader.broadcast.LOADED",
                P + "Audio553176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // putCacheMap is static, so this clears maps left by an earlier test and makes the next
        // selection read the file.
        for (String name : new String[]{"audio_cache.dat", "Audio553176_cache.dat", "first.dat", "second.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        Arrays.fill(audio, (byte) 7);
    }

    @Test
    public void offlineDownloadLeavesNoForegroundNotification() {
        AudioCacheService cache = cacheService();
        cache.selectFile("first.dat");
        // With no active network, startDownload refuses, and no foreground notification is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(URI, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cacheFileSavesMergesAndLoads() throws Exception {
        AudioCacheService cache = cacheService();
        cache.selectFile("Audio553176_cache.dat");
        // The record goes into the screen's own file, which the merge later has to carry over.
        cache.setItemStatus("queued", CacheItem.CacheItemStatus.QUEUED);
        // Selecting the shared file saves the screen's own one.
        cache.selectFile("audio_cache.dat");
        await("AudioCache.broadcast.SAVED");
        // Set in the shared file after the switch.
        cache.setSeekPosition(URI, 1500);
        cache.loadAndMerge("Audio553176_cache.dat");
        await("AudioCache.broadcast.LOADED");
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getCacheItem("queued").status);
        assertEquals(1500, cache.getCacheItem(URI).seekPosition);
        // The merged-in file is deleted off the test thread, so this pumps until it goes, for at
        // most 100 rounds.
        for (int i = 0; i < 100 && app.getFileStreamPath("Audio553176_cache.dat").exists(); i++) {
            pump();
        }
        assertFalse(app.getFileStreamPath("Audio553176_cache.dat").exists());

        // Starts a save through onStartCommand rather than the binder.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // A change made while the save runs is still unsaved once it ends.
        Thread.sleep(2);
        cache.setItemPriority("queued", 1);
        await("AudioCache.broadcast.SAVED");
        // ONLY_IF_CHANGED still produces a SAVED broadcast, showing the priority change stayed
        // marked unsaved after the first save.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        await("AudioCache.broadcast.SAVED");
        // A new service finds the merged records in the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = cacheService();
        restarted.selectFile("audio_cache.dat");
        await("AudioCache.broadcast.LOADED");
        assertEquals(1500, restarted.getCacheItem(URI).seekPosition);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, restarted.getCacheItem("queued").status);
        // A file that is not selected loads again on each request.
        restarted.selectFile("second.dat");
        await("AudioCache.broadcast.SAVED");
        broadcasts.clear();
        // Two requests give two loader broadcasts, so the first load was not kept for the second.
        for (int i = 0; i < 2; i++) {
            restarted.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
            await("AudioCacheLoader.broadcast.LOADED");
        }
    }

    @Test
    public void downloadsEndingAfterTheFileSwitchedLeaveTheForeground() throws Exception {
        AudioCacheService cache = cacheService();
        // Nothing listens: the first file's download fails once the second is selected.
        cache.selectFile("first.dat");
        assertTrue(cache.startDownload(TestServer.BASE_URL + "/other.wav", false, false, null));
        cache.selectFile("second.dat");
        await("FileDownloader.broadcast.ERROR");
        // The error still stops the foreground state, although the file it began in is no longer
        // selected.
        assertTrue(shadowOf(cache).isForegroundStopped());

        final CountDownLatch release = new CountDownLatch(1);
        try (TestServer server = new TestServer(null).handle("/remote.wav", slowAudio(release))) {
            assertTrue(cache.startDownload(URI, false, false, null));
            // PROGRESS arrives after the first 10000 bytes, while the server holds back the rest.
            await("FileDownloader.broadcast.PROGRESS");
            assertFalse(shadowOf(cache).isForegroundStopped());
            // The cancel and a file switch both happen while the transfer is stalled; the release
            // comes only afterwards.
            cache.cancelDownload(URI);
            cache.selectFile("first.dat");
            pump();
            release.countDown();
            await("FileDownloader.broadcast.CANCELLED");
            // Foreground ends even though the download began in second.dat and first.dat is now
            // selected.
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void screenMenuDownloadsPlaysFromTheFileDeletesAndLeavesAnotherFilesDownloadToTheUpdater() throws Exception {
        // Every media source reports a 2000 ms duration and no preparation delay, so playback can
        // start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Holds the Accept header the handler saw, read back on the test thread.
        final String[] accept = new String[1];
        try (TestServer server = new TestServer().handle("/remote.wav", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            // An audio type and the full length let the downloader accept the body and report
            // TOTAL_BYTES.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        })) {
            AudioCacheService cache = cacheService();
            AudioService player = (AudioService) create(AudioService.class);
            TestHost.bind(player);
            ActivityController<Audio553176> controller = Robolectric.buildActivity(Audio553176.class).setup();
            Audio553176 screen = controller.get();
            // The menu entries below are looked up only after the playlist has expanded.
            await("PLAYLIST_EXPANDED");
            // Taken now, before the download, and selected only after the file is cached.
            MenuItem download = TestHost.entry(screen, 2, 12);
            // Entry 11 starts the download; the foreground notification confirms the cache service
            // took it.
            screen.onContextItemSelected(TestHost.entry(screen, 2, 11));
            assertNotNull(shadowOf(cache).getLastForegroundNotification());
            // The downloader asks for audio, tells the size and echoes AUTOPLAY, on which the cache service plays.
            assertEquals(audio.length, await("FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
            assertTrue(await("FileDownloader.broadcast.DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
            assertEquals("audio/*", accept[0]);
            await("AudioCache.broadcast.DOWNLOADED");
            // Playback starts asynchronously after the DOWNLOADED broadcast, so this pumps until
            // it does, for at most 100 rounds.
            for (int i = 0; i < 100 && !player.isPlaying(); i++) {
                pump();
            }
            assertTrue(player.isPlaying());
            // Not streaming: the player reads the downloaded file.
            assertFalse(player.isStreaming());
            // "Download" from a menu opened before the file was there finds it in the cache and
            // leaves the record READY: the row still reads downloaded.
            screen.onContextItemSelected(download);
            assertEquals(CacheItem.CacheItemStatus.READY, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(URI));
            // Selecting entry 17 and pumping lets the rows update before the third row's state
            // label is read.
            screen.onContextItemSelected(TestHost.entry(screen, 2, 17));
            pump();
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            assertEquals("Downloaded", ((TextView) rows.getChildAt(2).findViewById(R.id.track_state)).getText().toString());

            screen.onContextItemSelected(TestHost.entry(screen, 2, 19));
            await("AudioCache.broadcast.DELETED");
            assertFalse(cache.isDownloaded(URI));
            // After the delete the menu no longer offers entry 19.
            assertNull(TestHost.entry(screen, 2, 19));

            // A download that ends after the cache switched files is left to the updater, for the file it began in.
            screen.onContextItemSelected(TestHost.entry(screen, 2, 11));
            // Switching right away leaves the download to finish after the change.
            cache.selectFile("second.dat");
            await("AudioCacheUpdater.broadcast.SAVED");
            // Read straight from disk, so the check does not depend on the service's in-memory
            // maps.
            AudioCacheMap first = AudioCacheLoader.read(app, "audio_cache.dat");
            assertTrue(first.isDownloaded(URI));
            // The cached file holds exactly the served bytes.
            assertArrayEquals(audio, Files.readAllBytes(new File(first.getFilePath(URI)).toPath()));
            assertFalse(cache.hasItem(URI));
            // Entry 11 asked for autoplay, so the finished download still starts a PLAY intent.
            assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
            assertTrue(shadowOf(cache).isForegroundStopped());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refusedMimeTypeIsAnError() throws Exception {
        // The path answers with an HTML page typed text/html, a type that download() lists as
        // unacceptable.
        try (TestServer server = new TestServer(null).put("/remote.wav", "<html>Not found</html>", "text/html")) {
            File to = new File(app.getCacheDir(), "a.wav");
            start(FileDownloader.class, download(to));
            assertNotNull(await("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            // A refused body leaves no file at the target path.
            assertFalse(to.exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        try (TestServer server = new TestServer(null).handle("/remote.wav", slowAudio(release))) {
            File to = new File(app.getCacheDir(), "a.wav");
            start(FileDownloader.class, download(to));
            await("FileDownloader.broadcast.PROGRESS");
            // The cancel reaches the same FileDownloader instance, because start reuses it, and
            // names the download by FROM_URI.
            start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL")
                    .putExtra(EXTRA + "FROM_URI", URI).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // Released after the cancel was handed over, so the transfer is still stalled at 10000
            // bytes when the cancel arrives.
            release.countDown();
            await("FileDownloader.broadcast.CANCELLED");
            // A cancelled download leaves no partial file behind.
            assertFalse(to.exists());
        }
    }

    /** Serves the first 10000 bytes of the audio, then the rest once released (or after 5 s). */
    private HttpHandler slowAudio(final CountDownLatch release) {
        return exchange -> {
            // Declares the full 50000-byte length up front, so the client knows the total while
            // only part has arrived.
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            out.write(audio, 0, 10000);
            // Flushing pushes the first 10000 bytes out so the client can report PROGRESS before
            // the release.
            out.flush();
            try {
                // await returns false on timeout rather than throwing, so the rest is written
                // either way.
                release.await(5, TimeUnit.SECONDS);
                out.write(audio, 10000, audio.length - 10000);
            } catch (Exception e) {
                // The client went away
            }
            exchange.close();
        };
    }

    private Intent download(File to) {
        // The extras a download request carries here: source, target, Accept header, timestamp and
        // the MIME types to refuse.
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", URI)
                .putExtra(EXTRA + "TO_PATH", to.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /** Creates the cache service, which binds from the screens and AudioService then reach. */
    private AudioCacheService cacheService() {
        return TestHost.bind((AudioCacheService) create(AudioCacheService.class));
    }

    /** Hands an intent to the one instance of its service, as startService would. */
    private void start(Class<? extends Service> type, Intent intent) {
        // Reusing the instance lets a later CANCEL reach the download running in it.
        Service service = services.get(type.getName());
        (service != null ? service : create(type)).onStartCommand(intent, 0, ++startId);
    }

    private Service create(Class<? extends Service> type) {
        // create() runs onCreate, and the instance is registered so pump and start deliver to it.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /** Runs the started services until the next broadcast with this name comes, up to 10 s, and takes it. */
    private Intent await(String name) throws Exception {
        return TestHost.await(broadcasts, name, this::pump);
    }

    /** Hands the started intents to their services, runs the main looper and waits 10 ms. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        Intent intent;
        // Started intents include those the services themselves send, such as PLAY to
        // AudioService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binding shows as a start too; the cache service is reached only through its binder here
            if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            }
        }
        // Runs queued main-thread work, including local broadcasts posted there.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the download and file threads time to move between rounds.
        Thread.sleep(10);
    }
}
