/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent picks the folder,
 * MediaStore flag column and toast label for the requested sound type, addTrack copies the track
 * and registers it, and copy moves the bytes. Success or failure ends in a local broadcast and a
 * toast posted to the main thread.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of its sound type, adds it to the MediaStore and makes it
 * the default ringtone, notification sound or alarm sound. The screens' context menu starts it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra key and broadcast action, so callers must use the same full strings.
     */
    private static final String PREFIX = "com.normerio.AlanWalkerBestSOng.SetRingtoneService.";

    /** Names the worker thread. */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the item as the default sound of RINGTONE_TYPE (RingtoneManager's 1, 2 or 4), then
     * broadcasts RINGTONE_SET or ERROR and shows a toast naming the type.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type reads as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // These defaults stay for any type other than notification or alarm, though the type
        // itself still goes to setActualDefaultRingtoneUri unchanged.
        int label = R.string.ringtone;
        String dirName = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            label = R.string.notification_sound;
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            label = R.string.alarm_sound;
            dirName = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        String action = PREFIX + "RINGTONE_SET";
        String message;
        try {
            Uri uri = addTrack(item, folder, dirName, column);
            // Runs only after the MediaStore insert succeeded, because addTrack throws rather than
            // return a null uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(label) + ": " + item.title;
        } catch (Exception e) {
            // An unreadable track, a full or missing folder, or no write-settings access.
            action = PREFIX + "ERROR";
            message = getString(label) + ": " + e.getMessage();
        }
        // Sent through LocalBroadcastManager, so only receivers in this process see it; it carries
        // no extras, and the message goes only to the toast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        final String text = message;
        // Toast needs a looper thread and the worker has none, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies an asset (under folder when it is not empty) or a remote uri into the public folder
     * dirName, under the uri's last path segment, adds it to the MediaStore with its title and
     * the column flag set, and returns its content uri.
     */
    private Uri addTrack(AudioItem item, String folder, String dirName, String column) throws IOException {
        String path = item.uri;
        // Only assets take the folder: uri one.wav with folder audio opens audio/one.wav, while a
        // remote uri is used as given.
        if (item.isAsset() && folder != null && !"".equals(folder)) {
            path = folder + "/" + path;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName looks only at the extension and returns null for one it does
        // not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(column, true);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // try-with-resources closes the input; copy closes the output itself.
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the folder and gives its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // On this path the row exists before any byte is written; a null uri skips the
                // copy and ends in the IOException below.
                uri = getContentResolver().insert(contentUri, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file of the same name is truncated and overwritten. mkdirs' result
                // is not checked, so a missing folder shows up here as a FileNotFoundException.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(contentUri, values);
            }
        }
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and with this non-empty buffer it does not
            // return 0 before then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
