/*
 * Keeps a per-file audio cache map in memory and coordinates four helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater) as a started and bound Android service.
 * It starts each helper with an intent and hears the outcome through local broadcast receivers
 * that onCreate registers. Clients drive it through the AudioCacheController methods or through
 * action intents to onStartCommand, and each result is re-broadcast under an AudioCache.broadcast
 * action. Shared state is a static filename-to-map registry, the current map and file name, the
 * names of the load and save in flight, and a set of pending download keys. It also keeps an
 * activeDownloads count that holds the service in the foreground. A save starts when
 * lastChangeTime is newer than lastSaveTime, chiefly once the last active download ends and in
 * onDestroy.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance and by the
     * static helpers. putCacheMap creates it on its first store, so it is null until then, and
     * getCacheMap returns null in that state.
     */
    @Nullable
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Counts downloads that put the service in the foreground through startForegroundNotification
     * and have not yet reported an outcome. Every decrement clamps at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps from System.currentTimeMillis compared by hasChangesSinceSave. For
     * example, a change at 1000 and an acknowledged save that started at 900 leave lastSaveTime at
     * 900, so the map still counts as changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started: what changes after it is not in that save. */
    private long savingTime;
    /**
     * Source URIs of downloads this service is waiting on. An emptied set is always replaced by
     * null, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused for every download notification, so text and progress set on it carry
     * over until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;
    @Nullable
    private AudioCacheMap currentCache;
    /**
     * Name of the file whose load is in flight. loadFile will not start a second load for the same
     * name, and every loader outcome for that name resets it to "".
     */
    @Nullable
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight. A saver outcome is acted on only when its filename
     * matches this field, and startSaving will not restart a save for the same name.
     */
    private String savingFileName;
    /**
     * "" means no file has been selected yet, and selectFile treats that as the first selection.
     */
    private String currentFileName = "";
    /**
     * When this is non-empty at the end of a save, that file is loaded then. loadFile and the
     * LOADED handler reset it when the names match.
     */
    private String pendingFileName = "";
    /**
     * mapStatusListener forwards every map status change to this listener when one is set.
     */
    @Nullable
    private AudioCacheController.StatusListener statusListener;
    /**
     * Obtained in onCreate. Every receiver is registered through it and every outcome is sent
     * through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    // Local Broadcast Receiver for the FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Constructor

        public FileDownloaderReceiver() {
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the downloader's outcome broadcasts. Each action runs through its own if
            // block, so only the block matching the action does anything.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each download with the file name selected at launch. If the user
            // has switched files since, this is false, and only the current map's own entry for
            // the URI decides whether the event applies here.
            boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFileName));
            if ("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
                // A DOWNLOADING event is applied only to a download of the current file or to a
                // URI the current map already holds.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.TO_PATH");

                    // Mark item as downloading
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                    // Add to pending downloads
                    AudioCacheService.this.addPendingDownload(fromUri);

                    // Broadcast downloading event
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.TO_PATH");

                        // Mark item as downloaded
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Launch the autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent arrives as an extra that startDownload
                        // attached. CanceledException means it can no longer be sent, and it is
                        // swallowed so the bookkeeping below still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The operation failed
                                }
                            }
                        }

                        // Keep track of the downloads map
                        boolean isPending = isCurrentFile;
                        if (!isPending) {
                            isPending = AudioCacheService.this.isPendingDownload(fromUri);
                        }
                        // The key leaves the pending set whether or not it was counted.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Broadcast as downloaded
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Take service down to background if there are no pending downloads
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // If the download belongs to another cache file,
                    // launch the AudioCacheUpdater service to save the entry we downloaded
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.TO_PATH");
                        // The updater is started only when the file name, the URI and the path are
                        // all non-empty.
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra of the downloader broadcast carries AUTOPLAY
                                // and AUTOPLAY_INTENT along. AudioCacheUpdaterReceiver reads them
                                // from the updater's SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These extras are put after the copy, so they override any same-named
                            // values that came with it.
                            updaterIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.PATH", toPath);

                            // On API 26 and later the started service must soon call
                            // startForeground. ContextCompat falls back to a plain startService on
                            // older systems.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // Both byte counts default to 0 when the extras are missing.
                    long progress = intent.getLongExtra("com.normerio.AlanWalkerBestSOng.extra.PROGRESS_BYTES", 0);
                    long maximum = intent.getLongExtra("com.normerio.AlanWalkerBestSOng.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/x/audio/track.mp3" gives
                    // "track.mp3", and a path without '/' such as "a\b.mp3" gives "b.mp3". A path
                    // with neither separator is shown whole, and a null path shows "".
                    String displayName = "";
                    if (toPath != null) {
                        displayName = toPath;
                        int separatorIndex = displayName.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = displayName.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            displayName = displayName.substring(separatorIndex + 1);
                        }
                    }
                    // setProgress takes ints, so both counts are cast. With maximum 0 and
                    // indeterminate false, the notification shows no progress bar.
                    Notification foregroundNotification = AudioCacheService.this.getNotificationBuilder().
                            setContentText(displayName).
                            setProgress((int) maximum, (int) progress, false).
                            build();
                    // Notifying with the id that startForeground used replaces the content of the
                    // foreground notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, foregroundNotification);
                }
            }
            if ("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
                // A pending download of another cache file that the current map lacks still ends
                // here, and leaves the current map as it is.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri) || AudioCacheService.this.isPendingDownload(fromUri))) {
                    // Only an entry of the current map gets the CANCELLED status. A pending key
                    // from another file skips this step and only the bookkeeping below runs.
                    if (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }

                    // Take service down to background if there are no pending downloads
                    boolean isPending = isCurrentFile;
                    if (!isPending) {
                        isPending = AudioCacheService.this.isPendingDownload(fromUri);
                    }
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // ERROR follows the same pattern as CANCELLED: mark the entry if the current map owns
            // it, report, then release the foreground count.
            if ("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
                // A pending download of another cache file that the current map lacks still ends
                // here, and leaves the current map as it is.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri) || AudioCacheService.this.isPendingDownload(fromUri))) {
                    if (isCurrentFile || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    }

                    // Broadcast the error from FileDownloader
                    String message = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in the FILE extra of an AudioCache ERROR
                    // broadcast. Without one, broadcastError sends FILE as "".
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.normerio.AlanWalkerBestSOng.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILE", message);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Take service down to background if there are no pending downloads
                    boolean isPending = isCurrentFile;
                    if (!isPending) {
                        isPending = AudioCacheService.this.isPendingDownload(fromUri);
                    }
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    // Local Broadcast Receiver for the AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Constructor

        public AudioCacheSaverReceiver() {
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches saver outcomes against savingFileName. An outcome for any other file, such
            // as a save superseded by a newer startSaving, is ignored.
            String action = intent.getAction();
            if ("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                // Only the save in flight (savingFileName) is acknowledged. lastSaveTime is the
                // time the save started, so a change made while it ran still counts as unsaved.
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    // Mark as saved
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;

                    // Broadcast saved event
                    AudioCacheService.this.broadcastSaved(filename);

                    // Clear saving filename
                    AudioCacheService.this.savingFileName = "";

                    // If we deferred a file load, execute it now
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    // Broadcast cancelled event
                    AudioCacheService.this.broadcastCancelled(filename);

                    // Clear saving filename
                    AudioCacheService.this.savingFileName = "";

                    // If we deferred a file load, execute it now
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    // Broadcast error event
                    AudioCacheService.this.broadcastError();

                    // Clear saving filename
                    AudioCacheService.this.savingFileName = "";

                    // If we deferred a file load, execute it now
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }

    }

    // Local Broadcast Receiver for the AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Constructor

        public AudioCacheLoaderReceiver() {
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles loader outcomes. A MERGE_AND_DELETE load comes only from loadAndMerge, which
            // bypasses loadFile, so merge outcomes never touch loadingFileName.
            String action = intent.getAction();
            if ("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Check for filemerge
                    boolean merge = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.MERGE_AND_DELETE", false);
                    // Merge path: fold the other file's entries into the current map, then discard
                    // that file.
                    if (merge) {
                        boolean loaded = false;
                        // Merging the selected file into itself is skipped, so loaded stays false
                        // and nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded contents are read from the static registry under the file
                            // name. When nothing is registered there, nothing is merged, deleted
                            // or broadcast.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {

                                // Attach the listeners to the loaded map
                                cacheMap.deleteListener = mapDeleteListener;
                                cacheMap.statusListener = mapStatusListener;

                                // Merge maps
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.merge(currentCache);
                                }
                                currentCache = cacheMap;

                                // Put merged map
                                putCacheMap(currentFileName, currentCache);

                                // Resolve filename to system path
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                // Delete the file if any
                                // This is a long running operation so we do it asynchronously
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Nothing to do
                                        }

                                    });
                                    task.execute(path);
                                }

                                // Mark as not found in order to speed up subsequent invocations
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache map
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Mark as changed in order to save it
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast loaded event
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only while its file is still selected. A load for a
                        // file the user has left is dropped, apart from the loadingFileName reset
                        // below.
                        if (filename.equals(AudioCacheService.this.currentFileName)) {
                            // Put the CacheMap we just loaded in memory
                            AudioCacheService.this.switchCurrentFile(filename, true);

                            // Clear pending filename
                            if (filename.equals(AudioCacheService.this.pendingFileName)) {
                                AudioCacheService.this.pendingFileName = "";
                            }

                            // Mark as changed in order to save it
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast loaded event
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        // Clear loading filename
                        if (filename.equals(AudioCacheService.this.loadingFileName)) {
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                // A CANCELLED event counts only for the load in flight. Merge loads never set
                // loadingFileName, so their cancellation is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    // Broadcast cancelled event
                    AudioCacheService.this.broadcastCancelled(filename);
                    // Clear loading filename
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so it is never requested again.
                // markNotFound ignores a null or empty name.
                if (merge) {

                    // Mark as not found in order to speed up subsequent invocations
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        // Broadcast an error
                        AudioCacheService.this.broadcastError();
                        // Clear loading filename
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");

                // Check for filemerge
                boolean merge = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        // Broadcast an error
                        AudioCacheService.this.broadcastError();
                        // Clear loading filename
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }

    }

    // Local Broadcast Receiver for the AudioCacheUpdate service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // Constructor

        public AudioCacheUpdaterReceiver() {
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the updater's outcomes for downloads recorded into another cache file. Each
            // handled key is released from the pending set and from the foreground count at most
            // once.
            String action = intent.getAction();
            if ("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.PATH");

                    // Launch the autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The operation failed
                            }
                        }
                    }

                    // Keep track of the downloads map
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                    }

                    // Broadcast as downloaded
                    AudioCacheService.this.broadcastDownloaded(key, path);

                    // Take service down to background if there are no pending downloads
                    if (isPending) {
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.KEY");

                // Neither CANCELLED nor ERROR changes any status here, because the item belongs to
                // another file's map. Only the pending set and the foreground count are settled.
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Take service down to background if there are no pending downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Take service down to background if there are no pending downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Capacity passed to every new AudioCacheMap created by this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one download. Repeated startForeground calls with the same id only update
     * the single notification, and the receivers' decrements balance the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(@NonNull String filename, @Nullable AudioCacheMap cacheMap) {
        // Store or remove the cache map for the filename
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first putCacheMap, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(@NonNull String filename) {
        // Retrieve the cache map for the filename
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the key "notfound_" plus the file name from the private "AudioCacheService"
     * preferences. For example, "a.cache" is read as "notfound_a.cache", and a missing key means
     * false.
     */
    private static boolean isMarkedNotFound(@NonNull Context context, @NonNull String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * isMarkedNotFound sees the flag immediately. Nothing in this class clears the flag.
     */
    private static void markNotFound(@NonNull Context context, @NonNull String filename) {
        // Remember that the cache file was not found
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putBoolean("notfound_" + filename, true);
                    prefsEd.apply();
                }
            }
        }
    }

    /**
     * A save already in flight for the same name blocks a new one. A save for a different name
     * starts anyway and takes over savingFileName, so the earlier save's outcome is then ignored
     * by the saver receiver.
     */
    private void startSaving(@NonNull String filename, @NonNull AudioCacheMap cacheMap) {
        // Save the cache map to the file
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name. The map is registered under that name
                // first, so anything that looks it up through getCacheMap finds this map.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
                savingFileName = filename;
                // Recorded before the service starts. Once SAVED arrives it becomes lastSaveTime,
                // so changes made during the save stay unsaved.
                savingTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map in memory for the file, an empty map becomes current right away and the real
     * contents are loaded asynchronously. The LOADED broadcast later calls back here with
     * loadFirst=true to merge the two. With loadFirst the current map stands in for the empty one,
     * so a first selection keeps its records.
     */
    private void switchCurrentFile(@NonNull String filename, boolean loadFirst) {
        // A map found in the registry is reused. Otherwise a map is created or borrowed,
        // registered and filled by an asynchronous load.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = loadFirst && currentCache != null ? currentCache
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            currentCache = cacheMap;
            putCacheMap(filename, currentCache);
            // The loader's LOADED event returns to this method with loadFirst true, as long as the
            // file is still selected then.
            loadFile(filename);
        } else {
            // A registered map gets this service's listeners again, since it may have been created
            // or last used elsewhere.
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = mapStatusListener;
            if (loadFirst) {
                if (currentCache != null && cacheMap != currentCache) {
                    cacheMap.merge(currentCache);
                }
            }
            currentCache = cacheMap;
        }
        // Both branches end with the new file selected. The loader receiver applies a LOADED event
        // only while this name stays selected.
        currentFileName = filename;
    }

    /**
     * Saves under currentFileName. When no file is selected, the name is "" and startSaving does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * The current map is registered under the current name before saving, so a save of the file
     * being left writes the map that was actually in use.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * A strict comparison: equal timestamps count as saved, and so do both still at 0 on a fresh
     * instance.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates on API 26 and
            // later. setOnlyAlertOnce keeps the frequent progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, under whichever name is given. For example, SAVE_CACHE naming
     * another file saves the current map under that name.
     */
    private void saveCache(@NonNull String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Relays the map's delete results: success as DELETED, failure as ERROR with a formatted
     * message.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onItemDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change the map reports stamps lastChangeTime, which is what makes saveIfChanged
     * write the map later. It also broadcasts STATUS_CHANGE and forwards the change to the client
     * listener.
     */
    private AudioCacheController.StatusListener mapStatusListener = new AudioCacheController.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            String packageName = "com.normerio.AlanWalkerBestSOng";
            Intent intent = new Intent();
            intent.setAction(packageName + ".AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(packageName + ".extra.STATUS", status.name());
            intent.putExtra(packageName + ".extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            // relay the event to the client
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every receiver registration below and every broadcast use this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // These static fields of other classes are set before any map is made here, so new maps
        // take the audio folder under the app cache directory.
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. IMPORTANCE_LOW gives no sound, and
        // VISIBILITY_SECRET hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the cache map if none is set
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The current map starts as an empty map with this service's listeners, so calls made
            // before any selectFile still have a map to use.
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
        }
        currentCache.statusListener = mapStatusListener;

        // Broadcast listener for FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver gets its own filter listing the actions it handles. CATEGORY_DEFAULT
            // matches the category the helper services' broadcasts carry.
            IntentFilter intentFilter = new IntentFilter("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Broadcast listener for AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // A fresh instance starts with no save in flight, so startSaving is not blocked by
                // a stale name.
                savingFileName = "";
            }
        }

        // Broadcast listener for AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // A fresh instance likewise starts with no load in flight.
                loadingFileName = "";
            }
        }

        // Broadcast listener for AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no outcome broadcast reaches a destroyed service. The
     * final saveIfChanged still starts a save, but its SAVED event goes unheard.
     */
    @Override
    public void onDestroy() {
        // Unregister the receivers
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners stops a map still held in the static registry from calling back
        // into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method is executed on the main thread!!!

        String action = intent.getAction();
        // Dispatches on the action string. START and SET_ITEM only bring the service up, and an
        // unknown action does nothing.
        if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.START")) {
            // Nothing to do here
        } else if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.SAVE_CACHE")) {
            // Save the cache of the currently selected file
            String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
            // Save the current file if no file is specified
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Save if "only if changed" fails or if there are changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With it set,
            // the save happens only when hasChangesSinceSave is true.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.LOAD_CACHE")) {
            // Load the cache of a file
            String filename = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME");
            // Load the current file if no file is specified
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Issue load cache if it has not already been tried
            loadFile(filename);
        } else if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        } else if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.DOWNLOAD")) {
            // The extras are passed through to startDownload, and its boolean result is not
            // reported to the sender.
            String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.normerio.AlanWalkerBestSOng.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    } // onStartCommand

    /**
     * The set is created lazily, so null stands for no pending downloads.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Starts the loader with a plain startService. Its outcome returns as a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(@NonNull String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
                loadingFileName = filename;
                this.startService(intent);

                // Clear the pending filename
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * LOADED, SAVED and CANCELLED carry only the file name in the FILENAME extra.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.normerio.AlanWalkerBestSOng.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.normerio.AlanWalkerBestSOng.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.normerio.AlanWalkerBestSOng.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sends FILE as "" and no
     * ERROR_MESSAGE, so listeners tell the two apart by the extras.
     */
    final void broadcastError() {
        // Broadcast
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk, with the cached path in TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Broadcast
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.FROM_URI", fromUri);
        intent.putExtra(packageName + ".extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String msg) {
        // Broadcast
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.ERROR_MESSAGE", msg);
        intent.putExtra(packageName + ".extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.FROM_URI", fromUri);
        intent.putExtra(packageName + ".extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        // Broadcast
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.FROM_URI", fromUri);
        intent.putExtra(packageName + ".extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast as downloaded
        String packageName = "com.normerio.AlanWalkerBestSOng";
        Intent intent = new Intent();
        intent.setAction(packageName + ".AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(packageName + ".extra.FROM_URI", fromUri);
        intent.putExtra(packageName + ".extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    // This is the Binder API
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; // true=call onRebind(), false=onBind()
    }

    // AudioCacheController interface

    @Override
    public final boolean startDownload(@Nullable String fromUri, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {

        // Only take action if we are not already waiting for this download to finish
        if (isPendingDownload(fromUri)) {
            // A URI already pending returns true without starting another download or raising
            // activeDownloads. A null URI is never pending and falls through to the checks below.
            return true;
        }

        // Get the cache entry path, launch FileDownloader if file does not exist
        // Launch the download
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // An item flagged as downloaded whose file still exists is reported as already cached
            // with READY, and no network is needed. If the flag is set but the file is gone, it is
            // downloaded again. overwrite true skips this check.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String targetPath = currentCache.getFilePath(fromUri);
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, targetPath);
                    return true;
                }
            }
            // Attempt to download only if we're connected
            if (NetworkState.isConnected()) {
                // Set file status to queued and update cache
                currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                // Build local path
                File rootFolder = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored, and a directory that already exists is fine.
                rootFolder.mkdirs();
                // The built path is stored in the map first, and the TO_PATH extra below reads it
                // back from the map.
                String targetPath = currentCache.buildFilePath(fromUri);
                currentCache.setFilePath(fromUri, targetPath);

                // Build a notification for this download
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The builder is shared, so the file name left by the last progress update is
                // cleared here.
                builder.setContentText("");
                Notification foregroundNotification = builder.build();

                // Put the service in the foreground only for a download that starts, so every
                // count is balanced by the downloader's outcome
                this.startForegroundNotification(foregroundNotification);

                // Launch service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI", fromUri);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY", autoplay);
                // Tags the download with the file selected now. The receivers compare this tag
                // with the selection when outcomes arrive.
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the already-cached check above is skipped.
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // A response of type text/html is listed as unacceptable for an audio download.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.normerio.AlanWalkerBestSOng.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);

                // Keep track of the downloads map
                addPendingDownload(fromUri);
                return true;
            } else {
                // NetworkState not available
                return false;
            }
        }

        // Invalid parameters
        return false;
    } // startDownload

    @Override
    public final boolean downloadFile(@Nullable String fromUri) {
        // Plain download with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Sends a CANCEL only for items that are QUEUED or DOWNLOADING. The pending set and the
     * foreground count are settled later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(@Nullable String fromUri) {
        // Only take action if there is a current cache map
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            // Tell the FileDownloader to cancel the download
            CacheItem.CacheItemStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.normerio.AlanWalkerBestSOng.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FROM_URI", fromUri);
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.AUDIO_CACHE_FILENAME", currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the current map flags the item as downloaded and a connection is
     * available, even when the stored path is empty and nothing is removed. Returns false
     * otherwise.
     */
    @Override
    public final boolean deleteCachedFile(@Nullable String fromUri) {
        // Only take action if there is a current cache map
        boolean handled = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Only delete while a network connection is available
            if (NetworkState.isConnected()) {
                if (currentCache.isDownloaded(fromUri)) {

                    // Attempt to delete the file
                    final String cachedPath = currentCache.getFilePath(fromUri);

                    if (cachedPath != null && cachedPath.length() > 0) {
                        File file = new File(cachedPath);
                        if (file.exists()) {

                            // Delete the file
                            // This is a long running operation so we do it asynchronously
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // Remove the downloaded marker for this file
                                        currentCache.setDownloaded(fromUri, false);
                                        // Set the timestamp and update the cache map
                                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);

                                        // Broadcast
                                        broadcastDeleted(fromUri, cachedPath);
                                    } else {
                                        // Broadcast
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachedPath));
                                    }
                                }
                            });
                            fileDeleteTask.execute(cachedPath);
                        } else {
                            // Remove the downloaded marker for this file
                            currentCache.setDownloaded(fromUri, false);
                            // Set the timestamp and update the cache map
                            currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }

                    // We've handled the deletion
                    handled = true;
                }
            }
        }
        return handled;
    } // deleteCachedFile

    @Override
    public final void selectFile(@Nullable String filename) {
        // Cases: same file selected means nothing happens. Another file selected means the current
        // map is saved and the new one is loaded or reused. No file yet means the current map is
        // carried over. No current map means a plain switch.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // The map being left is saved under its own name before the switch replaces it.
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrentCache();
                } else {
                    // On a first selection, the entries recorded so far are kept by passing
                    // loadFirst true.
                    switchCurrentFile(filename, true);
                    return;
                }
            }
            switchCurrentFile(filename, false);
        }
    }

    @Override
    public final void loadAndMerge(@Nullable String filename) {
        if (filename.length() > 0) {
            // Names flagged as not found are skipped without starting the loader, and so is the
            // selected file.
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.FILENAME", filename);
                    intent.putExtra("com.normerio.AlanWalkerBestSOng.extra.MERGE_AND_DELETE", true);
                    // Goes straight to the loader rather than through loadFile, so loadingFileName
                    // is left alone and the loader receiver treats the outcome as a merge.
                    this.startService(intent);
                }
            }
        }
    }

    @Override
    @Nullable
    public final String getCacheDirectory() {
        // Every getter below delegates to the current map and returns a neutral value ("", false
        // or CacheItem.empty()) when there is none, for example after onDestroy.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    @NonNull
    @Override
    public final CacheItem getCacheItem(@Nullable String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(@Nullable String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(@Nullable String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isDownloaded(key);
        }
        return result;
    }

    @Override
    @NonNull
    public final String getFilePath(@Nullable String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(key);
        }
        return result;
    }

    @NonNull
    @Override
    public final String getItemName(@Nullable String key) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemName(key);
        }
        return result;
    }

    @Override
    public final void setItemProgress(@Nullable String key, int progress, CacheItem.CacheItemStatus status) {
        // The setters below delegate to the current map, and are silently dropped when there is
        // none.
        if (currentCache != null) {
            currentCache.setProgress(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(@Nullable String key, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(@Nullable String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setItemPriority(@Nullable String key, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(key, priority);
        }
    }

    @Override
    public final void setSeekPosition(@Nullable String key, int position) {
        if (currentCache != null) {
            currentCache.setSeekPosition(key, position);
        }
    }
}
