/*
 * Runs a MediaMetadataRetriever against the first URL on the AsyncTask background thread, then
 * hands the parsed TrackInfo, or null, to the listener on the main thread.
 */
package net.mivorio.dev594165.app805177;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track from its URL. */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the URL overload. An unreadable source throws a
            // RuntimeException, which becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on every path, so the retriever is freed even after a failed read.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
