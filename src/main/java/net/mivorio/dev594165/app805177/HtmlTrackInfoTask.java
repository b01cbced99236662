/*
 * Looks up the listener counts and the current song of a live stream by fetching the server's
 * /7.html status page on a background thread. It then parses the comma list inside the page body.
 * doInBackground keeps the stream URL and a failure code in fields. onPostExecute, on the main
 * thread, passes these to a NameResultListener before it delivers the result, which is null on
 * failure, to the callback.
 */
package net.mivorio.dev594165.app805177;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page /7.html, whose body holds one line
 * "current,status,peak,max,unique,bitrate,song title", and hands on the figures.
 */
final class HtmlTrackInfoTask extends TrackInfoTask<String, SearchResult> {

    /** A callback that is also told why a lookup failed, with the stream's URL. */
    interface NameResultListener extends TrackInfoTask.Callback {
        void onNameResult(String url, int errorCode);
    }

    /** No page: the server could not be reached or answered with an error. */
    static final int NO_PAGE = -1;
    /** The page has no status figures. */
    static final int NO_FIGURES = -3;

    private final TrackInfoTask.Callback callback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs those two in order, so plain
     * fields are enough.
     */
    private String url;
    /**
     * Stays 0 when parsing succeeds; it only has meaning next to a null result.
     */
    private int errorCode;

    HtmlTrackInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected SearchResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The absolute path "/7.html" replaces whatever path the stream URL has and keeps its
            // scheme, host and port.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = NO_PAGE;
            return null;
        }
        SearchResult result = parse(page);
        if (result == null) {
            errorCode = NO_FIGURES;
        }
        return result;
    }

    @Override
    protected void onPostExecute(SearchResult result) {
        // A failure is reported first, then the null result so the caller still shows the item.
        if (result == null && callback instanceof NameResultListener) {
            ((NameResultListener) callback).onNameResult(url, errorCode);
        }
        callback.onTrackInfoReady(result);
    }

    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // Shoutcast servers send the audio stream instead of the page to non-browser clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            // The body is decoded as UTF-8 whatever charset the server declares.
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The figures in the page's body, or null when there is no body or its line is incomplete. */
    static SearchResult parse(String page) {
        // The tag search uses a lowercased copy so that <BODY> and <body> both match; substring
        // below slices the original page with those indexes.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body");
        // indexOf with a negative start searches from 0, so a missing <body is caught by the start
        // < 0 test below, not here.
        int end = lower.indexOf("</body", start);
        // start moves past the '>' that closes the body tag. indexOf returning -1 makes it 0,
        // which is rejected, and a '>' found after </body fails the start > end test.
        if (start < 0 || end < 0 || (start = lower.indexOf('>', start) + 1) == 0 || start > end) {
            return null;
        }
        // The song title is last and may itself contain commas.
        String[] fields = page.substring(start, end).trim().split(",", 7);
        // Fewer than six commas means a figure is missing.
        if (fields.length < 7) {
            return null;
        }
        SearchResult result = new SearchResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any figure that is not a plain integer rejects the whole page, not just that field.
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
