/*
 * Opens Audio323600 the way a launcher would, by finding its entry in the package manager, then
 * drives its list, row taps and track info dialog. Helpers lay the RecyclerView out at 480 by 800
 * so rows exist. trackInfo goes through a row's context menu and polls the main looper until a new
 * dialog shows. The live-stream tests serve a status page from a local HttpServer and save a
 * one-item playlist before the screen opens, so the screen loads that instead of the bundled list.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The Audio323600 screen as a user runs it: its list, a row tap, and "track info" from a row's menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio323600Test {

    /**
     * Name of the saved playlist in the app's files directory. The first test checks that opening
     * writes it, and openWithStream writes it beforehand.
     */
    private static final String FILE = "Audio323600_playlist.json";

    private AppHost host;
    private HttpServer server;
    /**
     * Counts 7.html requests during a test, so a repeated lookup shows as a second request.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() {
        host = new AppHost(1000);
    }

    @After
    public void tearDown() {
        // DataSource.reset clears the descriptor transform set by the asset test. stop(0) closes
        // the server without waiting for open exchanges.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstOpenExpandsAndSavesTheNextLoads() {
        ActivityController<Audio323600> first = open();
        // A first open finds no saved file, so the five titles come from expanding the bundled
        // list, and that result is written to FILE.
        assertEquals("[Silence 1, Silence 2, Silence 3, Remote silence, Live stream]", rows(first.get()));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        first.pause().stop().destroy();
        // Lets whatever the closing screen started run before the second screen opens.
        host.runServices();

        ActivityController<Audio323600> second = open();
        // FRESH on the second open goes with loading the file the first open wrote.
        assertEquals(PlaylistStatus.FRESH, Audio323600_PlaylistManager.getStatus(second.get()));
        assertEquals("[Silence 1, Silence 2, Silence 3, Remote silence, Live stream]", rows(second.get()));
    }

    @Test
    public void rowTapPlaysThatTrack() {
        Audio323600 screen = open().get();
        // rows lays out the list first, so findViewHolderForAdapterPosition finds a holder for
        // position 2.
        rows(screen);
        row(screen, 2).performClick();
        // Handles the AudioService start the tap caused before the playback state is checked.
        host.runServices();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Position 2 is the third row, so its title is "Silence 3".
        assertEquals("Silence 3", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTags() throws Exception {
        // A device reads the tags from the file's bytes: key each descriptor source by its place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio323600/silence_1.wav");
        // The asset's start offset inside the APK becomes the key, so metadata added here reaches
        // the retriever when the screen opens the same asset by descriptor.
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nothing");

        Dialog info = trackInfo(open().get(), 0);
        assertEquals("Silence 1", text(info, R.id.title_text));
        assertEquals("Quiet Band", text(info, R.id.artist_text));
        assertEquals("Nothing", text(info, R.id.album_text));
        // No year was added, so its view is hidden, and a local asset shows no Shoutcast figures.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("One second of silence", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheShoutcastFigures() throws Exception {
        // The comma list maps in order to current 12, status 1, peak 40, max 100, unique 30,
        // bitrate 128 and song "Late Song", as the expected strings below show.
        Dialog info = trackInfo(openWithStream("<html><body>12,1,40,100,30,128,Late Song</body></html>"), 0);
        String newLine = System.getProperty("line.separator");
        // The title joins the stream title and the song with two platform line separators.
        assertEquals("Live" + newLine + newLine + "Late Song", text(info, R.id.title_text));
        assertEquals(host.app.getString(R.string.metadata_status_online) + newLine
                + host.app.getString(R.string.metadata_current_listeners, 12, 30) + newLine
                + host.app.getString(R.string.metadata_peak_listeners, 40) + newLine
                + host.app.getString(R.string.metadata_max_listeners, 100) + newLine
                + host.app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutFiguresShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Audio323600 screen = openWithStream("<html><body>no figures here</body></html>");
        // Opens track info twice; the count after the loop shows the second lookup fetched no
        // page.
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(screen, 0);
            assertEquals("Live", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals("A stream", text(info, R.id.description_text));
            info.dismiss();
        }
        assertEquals(1, pageRequests.get());
    }

    private ActivityController<Audio323600> open() {
        // Resolves this package's launcher activities and picks Audio323600's entry, so the test
        // fails if the manifest drops its launcher filter.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(Audio323600.class.getName())) {
                ActivityController<Audio323600> screen = Robolectric.buildActivity(Audio323600.class,
                        new Intent(main).setClassName(host.app, entry.activityInfo.name)).setup();
                // Handles the services started during setup, so the list is loaded before callers
                // read it.
                host.runServices();
                return screen;
            }
        }
        throw new AssertionError("no launcher entry for Audio323600");
    }

    /** A saved playlist whose one live stream is this test's server, serving the given 7.html page. */
    private Audio323600 openWithStream(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The fixed length sent in the headers equals the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio323600/playlist_805177_594165_323600";
        expander.ownerClassName = Audio323600.class.getName();
        // The four arrays are parallel (uri, title, description and type) and give one LIVE_STREAM
        // item pointing at the local server's /stream.
        Playlist playlist = expander.expand(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Live"}, new String[]{"A stream"}, new String[]{"LIVE_STREAM"}).build();
        // Saving under FILE before the screen opens makes it load this playlist, as the "[Live]"
        // check confirms.
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        Audio323600 screen = open().get();
        assertEquals("[Live]", rows(screen));
        return screen;
    }

    private static String rows(Audio323600 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 480 by 800 measure and layout pass makes the RecyclerView create and bind its
        // child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads text1 of each laid-out child, so only rows that fit within 800 pixels are
            // listed.
            titles.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        return "[" + titles + "]";
    }

    private static View row(Audio323600 screen, int position) {
        // Callers lay out the list first; without a holder at that position this line throws
        // NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row, picks "track info" and waits (bounded) for dialog 2. */
    private static Dialog trackInfo(Audio323600 screen, int position) throws InterruptedException {
        rows(screen);
        // Builds the context menu directly, as a long press would, and expects track info as its
        // first item.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        screen.onContextItemSelected(item);
        // The dialog showing right after the selection is the progress dialog; the loop waits for
        // a different one.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls every 5 ms for up to 20 seconds, idling the main looper each time so the
        // background result can show its dialog.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            AppHost.idleMain();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != progress && latest.isShowing()) {
                assertNotNull(latest.findViewById(R.id.title_text));
                return latest;
            }
        }
        throw new AssertionError("dialog 2 never showed");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Asserting visibility first makes a hidden field fail the test instead of returning its
        // leftover text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
