/*
 * Handles one finished download per intent on the worker thread. It takes the map published for
 * the file, or reads it from disk, or starts a fresh one when the file does not exist. It then
 * marks the key downloaded, stores its file name and DOWNLOADED status, and writes the whole map
 * back through AudioCacheSaver.write. The result broadcast copies every extra of the request, so
 * receivers get the autoplay data unchanged. The service runs in the foreground with notification
 * id 2.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), in the foreground, and broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String outcome = "SAVED";
        try {
            // The map in memory, if any, is updated too, so a later save of it keeps the entry
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first finished download for that
                    // cache file creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each setter restamps the record and may evict other records past the capacity;
            // setFilePath keeps only the name after the last '/'.
            map.setDownloaded(key, true);
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.normerio.AlanWalkerBestSOng.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras (KEY, PATH and the autoplay ones) are copied into the result as
        // they are.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
