/*
 * Reads one asset's tags in the background. doInBackground points a MediaMetadataRetriever at the
 * descriptor's region and builds a TrackInfo from it. onPostExecute then passes that result, or
 * null on failure, to the listener on the caller's side.
 */
package net.mivorio.dev594165.app805177;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset through its file descriptor, which it closes. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed along with the descriptor because an asset descriptor
            // covers a region of a larger file, not a whole file.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure in reading or parsing gives null instead of an exception.
            return null;
        } finally {
            try {
                // The retriever is released and the descriptor closed on every path, so the caller
                // must not reuse the descriptor after execute.
                retriever.release();
                afds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
