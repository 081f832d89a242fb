/*
 * Saves one cache map per intent on the IntentService worker thread. The FILENAME extra looks up
 * the map in AudioCacheService; the map is serialised with AudioCacheMap.save and written over the
 * file in private mode. The service enters the foreground in onCreate with notification id 3 and
 * the shared cache notification, which AudioCacheUpdater also uses. A missing map and a write
 * failure both end as ERROR.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService published under FILENAME to that file of the app's files,
 * in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // When no map is published under this name, the result is ERROR and the file is left
        // untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String outcome = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // Reported as ERROR
        }
        Intent result = new Intent("com.normerio.AlanWalkerBestSOng.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to the named file of the app's files.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's contents instead of appending, so after a successful
        // write the file holds only this save.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // save() runs under the map's lock, so the text is a snapshot of the records at that
            // moment.
            out.write(map.save().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The quiet notification the cache file services show while in the foreground.
     */
    static Notification notification(Context context) {
        // Only the icon and the title are set, and the builder is tied to the "audio_cache"
        // channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}
