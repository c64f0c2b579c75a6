/*
 * Runs as an AsyncTask: doInBackground deletes the paths on a worker thread and returns one
 * combined result, which onPostExecute hands to the callback on the main thread.
 */
package com.calrovio.tomandjerryringtonefree;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback whether all of them are gone.
 */
public class Deleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public Deleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for(String path : paths) {
            File file = new File(path);
            // A path fails only if delete returns false and the file still exists, so a path that
            // was already missing counts as success.
            if(!file.delete() && file.exists()) {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, and the result is then dropped.
        if(this.callback != null) {
            this.callback.onFileDeleted(result);
        }
    }
}
