/*
 * Opens each of the three Audio screens and picks Track info from a row's context menu, then
 * checks the dialogs that follow for an asset track and for a live stream. ShadowPausedAsyncTask's
 * executor either runs the lookup inline, so the info dialog is already up, or holds it back so
 * the progress dialog stays. Live stream rows are pointed at a loopback HttpServer whose request
 * counter shows how often the status page was fetched. ManagedDialogs lets Activity's own
 * showDialog, dismissDialog and removeDialog run, so dialogs survive recreate.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Track info from a row's context menu on each screen: dialog 3 while looking up, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * The host's part: Robolectric's ShadowActivity keeps its own dialog map, which never prepares a dialog again,
     * dismisses none on removeDialog and saves none with the activity's state. Android's own managed dialogs run here.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        /**
         * The framework calls onCreateDialog only the first time an id is shown and
         * onPrepareDialog on every show.
         */
        @Implementation @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        /**
         * Activity's dismissDialog throws IllegalArgumentException for an id that was never shown
         * through showDialog.
         */
        @Implementation @Override
        protected void dismissDialog(int id) {
            reflector(Platform.class, realActivity).dismissDialog(id);
        }

        /**
         * Dismisses the dialog and forgets it, so the next showDialog for that id calls
         * onCreateDialog again.
         */
        @Implementation @Override
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    /**
     * A generic array cannot be created directly, hence the raw array and the suppression. Most
     * tests repeat their steps for all three classes.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio323598.class, Audio323599.class, Audio323601.class};
    /**
     * Expected multi-line texts use the JVM line separator, so the assertions pass only if the
     * screens join lines with the same separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Set only by serve; the asset tests never start a server, which is why stopServer checks for
     * null.
     */
    private HttpServer server;
    /**
     * Counts every request on any path. JUnit makes a new instance per test, so the count runs
     * across all screens of one test and is never reset between them.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            // Each screen reads its own asset, in a folder named after its class, so the tags are
            // registered separately for each screen.
            String asset = screen.getSimpleName() + "/silence_1.wav";
            tag(controller.get(), asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Band");
            tag(controller.get(), asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            // Runs AsyncTask work on the calling thread, so the lookup ends before trackInfo idles
            // the main looper, and the returned dialog is the info dialog.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Dialog info = trackInfo(controller.get(), 0);
            assertEquals(screen.getSimpleName(), "Silence 1", text(info, R.id.title_text));
            assertEquals("Quiet Band", text(info, R.id.artist_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals("One second of silence", text(info, R.id.description_text));
            // No album tag was registered, so both the value and its heading must be hidden, not
            // shown empty.
            assertFalse(shown(info, R.id.album_text) || shown(info, R.id.album_heading));
            assertFalse(shown(info, R.id.shoutcast_text) || shown(info, R.id.shoutcast_heading));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamShowsSongAndStatus() throws Exception {
        // Served only at /7.html. The assertions read the fields as 12 listeners, 40 peak, 100
        // maximum, 9 unique, a bitrate of 128 and the song Night Song.
        serve("<html><body>12,1,40,100,9,128,Night Song</body></html>");
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Dialog info = trackInfo(controller.get(), live(controller.get()));
            // Title, a blank line, then the song taken from the page.
            assertEquals(screen.getSimpleName(), "Live stream" + NL + NL + "Night Song", text(info, R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL + "Maximum listeners: 100"
                    + NL + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertEquals("A Shoutcast stream on this machine", text(info, R.id.description_text));
            assertFalse(shown(info, R.id.artist_text) || shown(info, R.id.album_text) || shown(info, R.id.year_text));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void streamWithoutPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // Every request gets a 404 with no body.
        serve(null);
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // The count is shared by all screens of this test, so each screen checks against its
            // own starting value.
            int requests = pageRequests.get();
            int row = live(controller.get());
            for (int lookup = 0; lookup < 2; lookup++) {
                Dialog info = trackInfo(controller.get(), row);
                assertEquals(screen.getSimpleName(), "Live stream", text(info, R.id.title_text));
                assertEquals("A Shoutcast stream on this machine", text(info, R.id.description_text));
                assertFalse(shown(info, R.id.shoutcast_text) || shown(info, R.id.artist_text));
                // Cancelling and then idling lets the dismissal finish before the second Track
                // info is picked.
                info.cancel();
                AppHost.idleMain();
                // Stays at one more than the snapshot after both lookups. The failed page fetch is
                // made once per screen, and the second Track info does not request the page again.
                assertEquals(requests + 1, pageRequests.get());
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        serve("<html><body>12,1,40,100,9,128,Night Song</body></html>");
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            List<Runnable> held = new ArrayList<>();
            // Tasks are only collected and never run, so the lookup stays pending and trackInfo
            // returns the progress dialog.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            Dialog progress = trackInfo(controller.get(), live(controller.get()));
            assertTrue(progress.isShowing());
            progress.cancel();
            AppHost.idleMain();
            // AsyncTask hands its executor a FutureTask, so the last held runnable is the lookup.
            // Cancelling the dialog must have cancelled it.
            assertTrue(screen.getSimpleName(), ((Future<?>) held.get(held.size() - 1)).isCancelled());
            // A cancelled FutureTask's run does nothing. The idle after it flushes anything
            // posted, and the latest dialog must still be the progress one.
            held.get(held.size() - 1).run();
            AppHost.idleMain();
            assertEquals(progress, ShadowDialog.getLatestDialog()); // no dialog 2
            assertFalse(progress.isShowing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void recreatingKeepsInfoDialogAndScroll() throws Exception {
        serve("<html><body>12,1,40,100,9,128,Night Song</body></html>");
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Dialog info = trackInfo(controller.get(), live(controller.get()));
            ScrollView scroll = info.findViewById(R.id.scrollview);
            // ScrollView's scrollTo clamps to the content height, so it must be laid out with a
            // short viewport first, or the 30 would clamp to 0.
            layout(scroll);
            scroll.scrollTo(0, 30);
            // recreate saves instance state and builds a new activity from it. With
            // ManagedDialogs, the framework saves the showing dialog and shows it again.
            controller.recreate();
            AppHost.idleMain();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), restored != info && restored.isShowing());
            assertEquals("Live stream" + NL + NL + "Night Song", text(restored, R.id.title_text));
            ScrollView restoredScroll = restored.findViewById(R.id.scrollview);
            // ScrollView holds its restored position until onLayout, so the scroll is applied only
            // once this layout runs.
            layout(restoredScroll);
            AppHost.idleMain();
            assertEquals(30, restoredScroll.getScrollY());
            controller.pause().stop().destroy();
        }
    }

    /** 98 and 99 reload their playlist after recreation; the restored dialog 3 does not wait for it. */
    @Test
    public void recreatingDuringAnAssetLookupBeforeThePlaylistReloads() throws Exception {
        for (Class<? extends Activity> screen : new Class[]{Audio323598.class, Audio323599.class}) {
            ActivityController<? extends Activity> controller = open(screen);
            // Tasks go into a list that nothing keeps, so no lookup ever completes. The dialog
            // after recreation must still show title and description without that result.
            ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
            assertTrue(trackInfo(controller.get(), 0).isShowing());
            controller.recreate();
            AppHost.idleMain();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(screen.getSimpleName(), "Silence 1", text(info, R.id.title_text));
            assertEquals("One second of silence", text(info, R.id.description_text));
            controller.pause().stop().destroy();
        }
    }

    private void serve(String page) throws Exception {
        // Port 0 lets the system pick a free loopback port; live reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // 200 only when a page is set and the path is /7.html; everything else gets 404. A
            // length of -1 tells HttpServer that no body follows, which an empty response needs.
            exchange.sendResponseHeaders(page == null || !"/7.html".equals(exchange.getRequestURI().getPath()) ? 404 : 200,
                    body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Points the screen's live stream row at the test's server and returns its position. */
    private int live(Activity screen) {
        AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
        // The last adapter row must be the live stream, or the assertion fails.
        int row = adapter.getItemCount() - 1;
        assertTrue(adapter.getItem(row).trackType.isLiveStream());
        // Changes the uri in place on the adapter's own item, so the screen's lookup goes to the
        // local server.
        adapter.getItem(row).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        return row;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 60);
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        AppHost host = new AppHost(1000);
        // setClass opens this one screen directly, with the launcher's action and category,
        // instead of resolving it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        host.runServices();
        return controller;
    }

    /**
     * Gives Robolectric's MediaMetadataRetriever a tag of an asset as a device reads it from the file. Robolectric keys a
     * FileDescriptor source by the descriptor object, new at each openFd; every asset's descriptor is the app package's,
     * at the asset's own offset, so sources are keyed by that offset.
     */
    private static void tag(Activity screen, String asset, int key, String value) throws Exception {
        // Static and global, so it is set before every registration. An asset starting at offset
        // 4096 is keyed as package@4096, the same key the screen's own openFd of that asset later
        // gives.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // try-with-resources closes the descriptor once its offset has been read.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("package@" + afd.getStartOffset()), key, value);
        }
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays out the list so view holders exist. A row beyond 800 pixels has no holder, and
        // trackInfo would then fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Picks "Track info" in the row's context menu and returns the dialog shown once the main thread is idle. */
    private static Dialog trackInfo(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder as a long press would, without showing a menu.
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches the item by its shown title; if several match, the last one wins.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        assertTrue(screen.onContextItemSelected(item));
        AppHost.idleMain();
        // distinct counts each dialog once, so exactly one dialog may be showing; the previous one
        // must have been closed first.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Checks visibility first, so a hidden field fails the test instead of returning leftover
        // text.
        assertTrue(view.getVisibility() == View.VISIBLE);
        return view.getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
