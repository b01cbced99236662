package net.mivorio.dev594165.app805177;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread. The callback runs on the main thread and gets
 * true only when every file was deleted.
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
        boolean success = true;
        for (final String path : paths) success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) callback.onResult(success);
    }
}
