/*
 * Tests how HtmlTrackInfoTask reads a stream server's status page and reports a failed lookup.
 * parse takes the text between the body tags as comma-separated fields: six integers followed by
 * the song title, and any wrong shape gives null. The lookup test serves /7.html from a local
 * HttpServer, and lookUp records, in order, the error callback with the stream URL and code and
 * then the null result.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules of a live stream's status page (/7.html) and how a failed lookup is reported. */
@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoTaskTest {

    @Test
    public void readsTheFiguresOfTheBodyLine() {
        // Only the body text is parsed; the head and meta tags before it are skipped.
        SearchResult result = HtmlTrackInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,0,7,50,3,64,Song, with a comma</body></html>");
        assertEquals(5, result.currentListeners);
        assertEquals(0, result.status);
        assertEquals(7, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(3, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        // Commas after the sixth field belong to the title, so the title keeps its own comma.
        assertEquals("Song, with a comma", result.getSongTitle());
    }

    @Test
    public void pageWithoutFiguresGivesNoResult() {
        // Null when the page has only five numbers before the title, when a number field is not
        // numeric, or when there is no body tag at all.
        assertNull(HtmlTrackInfoTask.parse("<html><body>5,1,7,50,3,Song</body></html>"));
        assertNull(HtmlTrackInfoTask.parse("<html><body>5,1,seven,50,3,64,Song</body></html>"));
        assertNull(HtmlTrackInfoTask.parse("5,1,7,50,3,64,Song"));
    }

    @Test
    public void failedLookupReportsTheStreamAndWhyThenNoResult() throws Exception {
        // A one-element array lets the handler lambda see the page the test sets later; null means
        // answer 404.
        String[] page = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The stream URL is under /stream, while the server answers only /7.html, so the task
            // must ask for the status page on the stream's host.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // A 404 gives the code -1, and a reachable page without figures gives -3; in both
            // cases onNameResult comes before a null onTrackInfoReady.
            assertEquals("[" + stream + " -1, null]", lookUp(stream).toString());
            page[0] = "<html><body>Server is down</body></html>";
            assertEquals("[" + stream + " -3, null]", lookUp(stream).toString());
        } finally {
            server.stop(0);
        }
    }

    private static List<String> lookUp(String stream) {
        // Calls in the order the listener receives them; String.valueOf turns a null result into
        // "null".
        List<String> calls = new ArrayList<>();
        new HtmlTrackInfoTask(new HtmlTrackInfoTask.NameResultListener() {
            @Override
            public void onNameResult(String url, int errorCode) {
                calls.add(url + " " + errorCode);
            }

            @Override
            public void onTrackInfoReady(SearchResult result) {
                calls.add(String.valueOf(result));
            }
        }).execute(stream);
        // The executor override runs the background work at once, and idling the main looper
        // delivers the result callbacks.
        AppHost.idleMain();
        return calls;
    }
}
