/*
 * One task reports a single boolean for all its paths; AudioCacheMap runs one task per evicted
 * file.
 */
package com.braviren.AyatAlkursi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute() off the main thread, and hands the outcome to
 * its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= always evaluates the delete, so every path is tried even after one fails. With no
        // paths the result stays true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
