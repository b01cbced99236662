/*
 * Tests offline copies end to end: a screen is opened with one remote row that points at a local
 * HttpServer, and row-menu actions are sent to it as synthetic context-menu items.
 * host.runServices then passes the started requests to AudioCacheService, FileDownloader and
 * AudioService. The server returns fixed 2000-byte bodies, and the slow path pauses halfway until
 * the test releases it, so a transfer can be cancelled while it is running. The heard list records
 * each error, deleted and cancelled broadcast as action, file and URL, and the last test checks
 * how a screen's own cache file is merged into the shared audio_cache.dat.
 */
package net.mivorio.dev594165.app805177;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Offline copies as a user gets them from the row menu of screens 98, 99 and 01, with
 * the tracks served by this test on 127.0.0.1; and the cache file's load and merge rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio323598.class, Audio323599.class, Audio323601.class);
    /**
     * Each action is sent as the group id of a menu item whose item id is the row, so these values
     * must match the groups the screens read in onContextItemSelected.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, RESUME = 15, PAUSE = 16, STOP = 17,
            RESTART = 18, DELETE = 19;

    /**
     * Not final, because the restart test swaps in a new host the way a new process would start.
     */
    private AppHost host = new AppHost(3000);
    private HttpServer server;
    private String base;
    /**
     * slowSent opens once a slow response has sent its first 1000 bytes; slowRelease holds the
     * rest of the body back until the test counts it down.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    /**
     * One line per broadcast: the last dot-separated part of the action, then the file and source
     * extras, where a missing extra prints as "null".
     */
    private final List<String> heard = new ArrayList<>();
    private Activity screen;
    /**
     * The first cacheable row of the opened screen, whose uri the test points at its server.
     */
    private AudioItem remote;

    @Before
    public void serve() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null); // a fresh process
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the screens' sync tasks and file deletes, in turn
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets a declared length of 2000 and two writes of 1000 zero bytes, so a
        // finished download is exactly 2000 bytes long.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A path ending in .html is served as text/html, which lets the test check that the
            // downloader rejects a page in place of audio.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get status 404 but still send a body.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 2000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowSent.countDown();
                    // Waits at most 10 seconds, so a test that never releases the latch cannot
                    // hang the server thread for good.
                    slowRelease.await(10, SECONDS);
                }
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        // Port 0 let the system choose a free port, and the real port is read back here to build
        // the track URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so
                // "pkg.BROADCAST.DELETED" becomes "DELETED".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILE)
                        + " " + intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
        }, filter);
    }

    @After
    public void stopServer() { server.stop(0); }

    private void write(String filename, String json) throws Exception {
        // Single quotes become double quotes, so the tests can write JSON inline without escaping.
        Files.write(new File(host.app.getFilesDir(), filename).toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * Opens the screen with its remote track at this test's server: 98 and 99 read it from their
     * saved playlist, 01 shows its plain list, whose row gets the URL before 01 saves it. Returns
     * the track's row.
     */
    private int open(Class<? extends Activity> type, String name) throws Exception {
        String folder = type.getSimpleName(), url = base + name;
        // folder.substring(5) drops the first five characters, so Audio323598 gets the id
        // Audio323598/playlist_805177_594165_323598; the second track is the REMOTE one that
        // points at this server.
        if (type != Audio323601.class) write(folder + "_playlist.json", "{'id':'" + folder + "/playlist_805177_594165_" + folder.substring(5) + "','audioFolder':'"
                + folder + "','ownerClassName':'" + type.getName() + "','tracks':[{'uri':'silence_1.wav','title':'Silence 1',"
                + "'trackType':'ASSET'},{'uri':'" + url + "','title':'Remote','trackType':'REMOTE'}]}");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.recycler);
        // A screen whose list is not set yet gets it only after the playlist manager's load
        // request has run.
        if (view.getAdapter() == null) host.runServices();
        AudioListAdapter list = (AudioListAdapter) view.getAdapter();
        for (int row = 0; row < list.getItemCount(); row++) {
            // Only the first cacheable row is used, and its uri is overwritten in place so that
            // later menu actions use this test's URL.
            if (list.getItem(row).isCacheable()) {
                remote = list.getItem(row);
                remote.uri = url;
                this.screen = activity;
                // Runs the requests that opening the screen started, such as the playlist save,
                // before the test acts on the row.
                host.runServices();
                return row;
            }
        }
        throw new AssertionError("no remote track");
    }

    private void tap(int group, int row) {
        // RoboMenu.add returns the created item, which carries the group and the row as its ids.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, ""));
    }

    private void menu(int group, int row) {
        tap(group, row);
        // tap alone leaves the started requests queued; the cancel test uses that to hand them
        // over one at a time.
        host.runServices();
    }

    private AudioCacheService cache() { return host.service(AudioCacheService.class); }

    private AudioService player() { return host.service(AudioService.class); }

    /**
     * Cache entries are keyed by the full URL on this test's server.
     */
    private CacheItem item(String name) { return cache().getItem(base + name); }

    @Test
    public void downloadKeepsTheTrackAndTheCacheFileIsReadBackOnTheNextStart() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String name = type.getSimpleName() + ".mp3";
            // The file name is the screen's simple name, so each screen downloads its own URL.
            menu(DOWNLOAD, open(type, name));
            CacheItem item = item(name);
            assertEquals(type + " " + heard, CacheItem.CacheItemStatus.DOWNLOADED, item.status);
            assertTrue(item.isCached);
            // The copy is kept under the app cache's audio folder, and its length equals the whole
            // 2000-byte body.
            assertEquals(2000, new File(host.app.getCacheDir(), "audio/" + item.fileName).length());
        }
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());

        // Forgetting the registered cache and building a new host makes the next cache service
        // read audio_cache.dat back from disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost(3000);
        // Opening any screen starts the cache service, which loads the saved entries for all three
        // screens' URLs.
        open(Audio323599.class, "any.mp3");
        for (Class<? extends Activity> type : SCREENS) {
            CacheItem item = item(type.getSimpleName() + ".mp3");
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
            assertTrue(item.isCached && new File(item.path).isFile());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCopyWhenTheDownloadEnds() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String name = type.getSimpleName() + ".mp3";
            int r = open(type, name);
            menu(DOWNLOAD_AND_PLAY, r);
            assertEquals(type + " " + heard, CacheItem.CacheItemStatus.DOWNLOADED, item(name).status);
            assertEquals(type.getSimpleName(), AudioService.PlaybackState.Playing, player().getState());
            assertEquals(base + name, player().getPlaylist().getCurrentItem().uri);
            // Not streaming means the player uses the downloaded copy, even though the current
            // item's uri is still the remote URL.
            assertFalse(player().isStreaming());
            // Stopping keeps the next screen's pass from starting while this one still plays.
            menu(STOP, r);
        }
        open(Audio323599.class, "any.mp3"); // its list plays, and 01 opened meanwhile leaves it playing
        menu(DOWNLOAD_AND_PLAY, open(Audio323601.class, "late.mp3"));
        assertEquals(heard.toString(), base + "late.mp3", player().getPlaylist().getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    /** Hands the next request the app started to the downloader, whose worker runs it meanwhile. */
    private void toDownloader() {
        // Takes the started services in the order they were requested, so each call hands over the
        // next pending request.
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // The downloader's onStartCommand only queues the work; the transfer runs on its worker
        // looper.
        host.service(FileDownloader.class).onStartCommand(request, 0, 0);
    }

    private int count(String heardLine) {
        int n = 0;
        for (String line : heard) n += line.equals(heardLine) ? 1 : 0;
        return n;
    }

    @Test
    public void cancelDownloadEndsARunningAndAQueuedTransferAsCancelledWithNoFileLeft() throws Exception {
        int row = open(Audio323599.class, "slow.mp3");
        // The second URL is never shown in a row; it is queued straight through the cache service.
        String slow = remote.uri, queued = base + "queued.mp3";
        tap(DOWNLOAD, row);
        toDownloader();
        // Waits until the slow transfer has received its first half, so the cancel below hits a
        // running download.
        assertTrue(slowSent.await(10, SECONDS));
        cache().download(queued);
        toDownloader();
        // Cancels the queued transfer before its turn comes, while the slow one still blocks the
        // worker.
        cache().cancelDownload(queued);
        toDownloader();
        // The row menu's cancel is sent as a request to the downloader, which is why each step is
        // followed by handing over the next request.
        tap(CANCEL, row);
        toDownloader();
        slowRelease.countDown();
        // Releasing the server and then idling the worker looper lets the running transfer see its
        // cancel and the queued one be skipped.
        shadowOf(AppHost.workerLooper(host.service(FileDownloader.class))).idle();
        host.runServices();

        for (String url : Arrays.asList(slow, queued)) {
            assertEquals(url + " " + heard, CacheItem.CacheItemStatus.CANCELLED, cache().getItem(url).status);
            // Exactly one CANCELLED broadcast per URL, with no file extra, for the running
            // transfer and for the queued one alike.
            assertEquals(1, count("CANCELLED null " + url));
        }
        // A cancelled transfer leaves no partial file in the audio folder.
        assertEquals(0, new File(host.app.getCacheDir(), "audio").list().length);

        menu(DOWNLOAD, row); // the downloader takes the next request afresh
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache().getItem(slow).status);
    }

    @Test
    public void deleteTheCopyRemovesTheFile() throws Exception {
        int row = open(Audio323601.class, "kept.mp3");
        menu(DOWNLOAD, row);
        File copy = new File(cache().getItem(remote.uri).path);
        assertTrue(copy.isFile());
        assertTrue(cache().download(remote.uri)); // kept already: nothing to fetch, no notification left
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Deleting the copy removes the file and the cache entry, and sends one DELETED broadcast
        // for the URL.
        menu(DELETE, row);
        assertFalse(copy.exists());
        assertFalse(cache().isInCache(remote.uri));
        assertEquals(1, count("DELETED null " + remote.uri));
    }

    @Test
    public void aFolderTargetGetsTheFileNameOfTheUrl() throws Exception {
        File folder = host.app.getCacheDir();
        // EXTRA_TO_PATH names a folder here, not a file, so the downloader appends the last path
        // segment of the URL.
        host.service(FileDownloader.class).onStartCommand(new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "song.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()), 0, 0);
        shadowOf(AppHost.workerLooper(host.service(FileDownloader.class))).idle();
        assertEquals(2000, new File(folder, "song.mp3").length());
    }

    @Test
    public void aServerAnsweringHtmlOrNotFoundEndsInAnErrorBroadcast() throws Exception {
        // The first download gets an HTML page, and the row is then pointed at a path that returns
        // 404.
        int row = open(Audio323598.class, "page.html");
        menu(DOWNLOAD, row);
        remote.uri = base + "missing.mp3";
        menu(DOWNLOAD, row);
        for (String name : Arrays.asList("page.html", "missing.mp3")) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, item(name).status);
            assertFalse(item(name).isCached);
        }
        // The HTML case is reported by the content type and the 404 case by its status, each with
        // the URL and no source extra.
        assertTrue(heard.toString(), heard.get(heard.size() - 2).matches("ERROR Unacceptable content type text/html: .*page.html null"));
        assertTrue(heard.toString(), heard.get(heard.size() - 1).matches("ERROR HTTP 404 .*missing.mp3 null"));
        // A failed download keeps no partial file.
        assertEquals(0, new File(host.app.getCacheDir(), "audio").list().length);
    }

    @Test
    public void rowMenuPlayPauseStopAndRestartActOnThePlayingRow() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, "any.mp3");
            menu(PLAY, 0);
            assertEquals(type.getSimpleName(), AudioService.PlaybackState.Playing, player().getState());
            assertEquals(0, player().getPlaylist().getCurrentIndex());
            // Pause for row 1 is ignored because row 0 is the one playing.
            menu(PAUSE, 1);
            assertEquals(AudioService.PlaybackState.Playing, player().getState());
            menu(PAUSE, 0);
            assertEquals(AudioService.PlaybackState.Paused, player().getState());
            menu(RESUME, 0);
            assertEquals(AudioService.PlaybackState.Playing, player().getState());
            // Lets playback advance 1.5 seconds, so the position is above zero and the restart can
            // be seen to reset it.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
            assertTrue(player().getCurrentPosition() > 0);
            menu(RESTART, 0);
            assertEquals(0, player().getCurrentPosition());
            // Stop for a row that is not playing also leaves playback running.
            menu(STOP, 1);
            assertEquals(AudioService.PlaybackState.Playing, player().getState());
            menu(STOP, 0);
            assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        }
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheSharedOneOnceAndDeleted() throws Exception {
        // The shared file has u1 and u2 as downloaded, and u2 carries the value 5 that must
        // survive the merge.
        write("audio_cache.dat", "{'u1':{'status':'DOWNLOADED','cached':true,'path':'/c/a1','value':0},"
                + "'u2':{'status':'DOWNLOADED','cached':true,'path':'/c/a2','value':5}}");
        // The screen's own file conflicts on u2 and adds u3, which is only in this file.
        write("Audio323598_cache.dat", "{'u2':{'status':'ERROR','cached':false,'path':'','value':0},"
                + "'u3':{'status':'CANCELLED','cached':false,'path':'/c/b3','value':7}}");
        open(Audio323598.class, "any.mp3");
        assertEquals("/c/a1", cache().getFilePath("u1"));
        // On a conflict the entry already in the shared file is kept and the old file's entry is
        // dropped, while entries only in the old file are added.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache().getItem("u2").status); // the shared file's entry wins
        assertEquals(5, cache().getItem("u2").value);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getItem("u3").status);
        assertEquals(7, cache().getItem("u3").value);
        // The old file is deleted after the merge, so it is not merged a second time.
        assertFalse(new File(host.app.getFilesDir(), "Audio323598_cache.dat").exists());

        write("Audio323598_cache.dat", "{'u4':{'status':'DOWNLOADED','cached':true,'path':'/c/a4','value':0}}");
        open(Audio323598.class, "any.mp3");
        // A screen file written again later is not read, because the merge happened once for this
        // process.
        assertFalse(cache().isDownloaded("u4")); // read once only
    }
}
