/*
 * Holds the listener counts, bitrate, status and song title read from a stream's status page, with
 * one shared instance meaning no data.
 */
package net.mivorio.dev594165.app805177;

/** The figures of a Shoutcast status page (7.html). */
final class SearchResult {
    private static final SearchResult EMPTY = new SearchResult();

    int currentListeners;
    /** 0 when the stream is down. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "" rather than null, so a result that got no title still yields a string.
     */
    String songTitle = "";

    /** The one "no info" result; callers compare it by identity. */
    static SearchResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
