/*
 * Every path is tried even after one fails, and the result is true only if all were deleted; with
 * no paths at all it is true. The callback is called once, from onPostExecute.
 */
package com.zenleren.hamza_namira_song_2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then calls back on the main thread with whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            if (!(new File(path)).delete()) {
                deleted = false;
            }
        }

        return deleted;
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        this.callback.onComplete(deleted);
    }

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }
}
