/*
 * Implemented by users of StreamTrackInfoTask, which calls it from onPostExecute.
 */
package net.mivorio.dev594165.app805177;

/** Receives the tags of a file or stream; null when the source could not be read or has no tags. */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
