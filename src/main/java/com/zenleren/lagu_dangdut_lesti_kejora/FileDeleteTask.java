/*
 * Deletes the file at the first path passed to execute on a background thread, then hands
 * File.delete's result to the callback on the main thread; any further paths are ignored.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
