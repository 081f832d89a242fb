/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the requested file,
 * parses it with AudioCacheMap.load into a map sized by defaultCacheSize, and stores that map in
 * AudioCacheService before broadcasting the outcome. A missing file and a read or parse failure
 * produce different result actions. The MERGE_AND_DELETE flag is not acted on here; it is only
 * copied into the result, so the receiver decides what to do with the loaded map.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a cache file from the app's files into a map, publishes it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        // LOADED stays only when both read and putCacheMap return normally; after either exception
        // nothing has been published.
        String outcome = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.normerio.AlanWalkerBestSOng.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        result.putExtra(EXTRA + "MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the named file of the app's files into a new map without listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            char[] buffer = new char[4096];
            // Reads 4096-char chunks until read returns -1 at end of file. An empty file yields
            // empty text, which new JSONArray rejects with a JSONException, so the outcome is
            // ERROR.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        // With a null delete listener, records dropped for capacity during load still have their
        // files deleted, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(text.toString());
        return map;
    }
}
