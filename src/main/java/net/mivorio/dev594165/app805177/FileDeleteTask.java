/*
 * Deletes one file off the main thread and hands the boolean result of File.delete to a callback
 * that runs on the main thread.
 */
package net.mivorio.dev594165.app805177;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file on a background thread. The callback runs on the main thread and gets
 * true when the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; further arguments are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
