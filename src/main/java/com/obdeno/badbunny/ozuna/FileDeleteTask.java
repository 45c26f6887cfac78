/*
 * Deletes the given paths on a background thread and reports one combined result to the callback
 * on the main thread.
 */
package com.obdeno.badbunny.ozuna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether they are all
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as gone; one failed delete makes the result false, but
            // the remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                gone = false;
            }
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
