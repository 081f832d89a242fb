/*
 * Takes file paths as the task's arguments, deletes each on the background thread and passes one
 * combined result to the optional callback on the main thread.
 */
package com.normerio.AlanWalkerBestSOng;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the outcome of the delete.
     */
    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already gone counts as deleted, and &= keeps looping after a failure so every
            // path is still tried; no paths at all gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
