/*
 * Removes a file off the main thread: execute hands the path to doInBackground, whose result
 * reaches the callback in onPostExecute.
 */
package com.Miralix.AllSong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, given by its path to execute, in the background and tells the callback on the
 * main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by the file being gone, so a path that never existed also reports
        // true.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
