/*
 * Drives each audio screen and its playlist manager service under Robolectric, checking the order
 * of the manager's broadcasts, the rows the screen shows and the playlist file left on disk.
 * Screens go through open, which also runs the services they started, and tearDown closes every
 * screen still open and drops the receiver so nothing carries into the next test. record attaches
 * a fresh receiver that logs each broadcast's last action segment with the STATUS preference read
 * at that moment, so tests compare sequences such as "PLAYLIST_EXPANDED SAVED". Manager services
 * are also driven directly through onStartCommand, and finish then idles their worker looper and
 * destroys them.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each screen's playlist: built in the screen, or loaded, expanded and saved through its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Ends in a dot; screen classes, action names, extra keys and preference files are all built
     * by appending to it.
     */
    private static final String PKG = "net.mivorio.dev594165.app805177.";
    /**
     * The five rows every expandable screen must show after expanding or after loading its saved
     * file.
     */
    private static final List<String> EXPANDED = Arrays.asList("Silence 1", "Silence 2", "Silence 3", "Remote silence",
            "Live stream");
    /**
     * Extra keys shared by every manager, e.g. EXTRA + "FILENAME" gives PKG +
     * "PlaylistManager.extra.FILENAME", with no screen name in it.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Screens whose manager expands on a first open; Audio323601 builds its list in the screen and
     * only saves it.
     */
    private static final String[] EXPANDABLE = {"Audio323598", "Audio323599", "Audio323600"};

    /**
     * Made fresh in setUp; it holds the application and the service instances it created, and runs
     * started services.
     */
    private AppHost host;
    /** The manager broadcasts a test heard, in order, each with the status stored when it arrived. */
    private final List<String> heard = new ArrayList<>();
    /**
     * At most one recorder is registered at a time, because record unregisters the previous one
     * first.
     */
    private BroadcastReceiver recorder;
    /** Screens still open; closed after each test, as the broadcast manager outlives a test. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost(1000);
    }

    @After
    public void tearDown() {
        while (!opened.isEmpty()) close(opened.get(0));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    /**
     * Loads the screen class by its simple name under PKG and launches it as the launcher would;
     * an unknown name throws ClassNotFoundException.
     */
    private ActivityController<? extends Activity> open(String screen) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(PKG + screen).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        // setup() takes the screen through create, start, postCreate and resume, so it is fully
        // running before services are run.
        ActivityController<? extends Activity> screenController = Robolectric.buildActivity(type, launch).setup();
        opened.add(screenController);
        // The manager is only started during the lifecycle; until services run, no broadcast is
        // heard and no file is written.
        host.runServices();
        return screenController;
    }

    /**
     * Removed from opened first so tearDown never closes it twice; running services afterwards
     * lets the work started on stop finish.
     */
    private void close(ActivityController<? extends Activity> screen) {
        opened.remove(screen);
        screen.pause().stop().destroy();
        host.runServices();
    }

    /**
     * Lays the list out at a fixed 480 by 1600 so the RecyclerView binds its children; only rows
     * that fit that height become children, so the result is the visible titles in order.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title comes from its android.R.id.text1 view.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private File playlistFile(String screen) {
        // e.g. "Audio323598" gives "Audio323598_playlist.json" in the app's files directory.
        return new File(host.app.getFilesDir(), screen + "_playlist.json");
    }

    private SharedPreferences prefs(String screen) {
        // Each manager's own preferences file, e.g. PKG + "Audio323598.PlaylistManager"; mode 0 is
        // MODE_PRIVATE. Its STATUS key is what the recorder reads.
        return host.app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0);
    }

    /** Records each broadcast of the screen's manager from now on, with the status stored when it arrives. */
    private void record(String screen) {
        // Cleared so each assertion sees only broadcasts sent after this call.
        heard.clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        if (recorder != null) broadcasts.unregisterReceiver(recorder);
        IntentFilter filter = new IntentFilter();
        // Actions are per screen, e.g. PKG +
        // "Audio323598.PlaylistManager.broadcast.PLAYLIST_SAVED".
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + action);
        }
        // An intent with no categories still matches; the DEFAULT category only lets broadcasts
        // that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot and appends the STATUS stored now, e.g.
                // "PLAYLIST_SAVED SAVED"; an unset status prints as "null".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + prefs(screen).getString("STATUS", null));
            }
        };
        broadcasts.registerReceiver(recorder, filter);
    }

    @Test
    public void plainScreenBuildsItsListAndSavesItForTheService() throws Exception {
        record("Audio323601");
        Activity screen = open("Audio323601").get();

        assertEquals(Arrays.asList("Silence 1", "Silence 2", "Remote silence", "Live stream"), rows(screen));
        assertEquals(Arrays.asList("PLAYLIST_SAVED SAVED"), heard); // neither loaded nor expanded
        assertTrue(playlistFile("Audio323601").exists());
    }

    @Test
    public void firstOpenExpandsAndSavesThenReopenLoadsTheFile() throws Exception {
        // Per screen: the first open finds no file (NOT_FOUND), expands and saves; stop saves;
        // restart reloads by status; a later new screen loads rather than expands.
        for (String name : EXPANDABLE) {
            record(name);
            ActivityController<? extends Activity> screen = open(name);
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
            assertEquals(name, EXPANDED, rows(screen.get()));
            assertTrue(name, playlistFile(name).exists());
            boolean siblings = !name.equals("Audio323600"); // 00 hands its list to no service and has no onRestart
            // Those screens also hand the expanded list to AudioService; 5 is the size of
            // EXPANDED.
            if (siblings) assertEquals(name, 5, host.service(AudioService.class).getPlaylist().getTrackCount());

            // onStop saves; onRestart reloads by the stored status SAVED
            record(name);
            // Pause and stop only, without destroy, so this same screen can be restarted below.
            screen.pause().stop();
            host.runServices();
            assertEquals(name, Arrays.asList("PLAYLIST_SAVED SAVED"), heard);
            record(name);
            screen.restart().start().resume();
            host.runServices();
            // Only the first broadcast is compared, and only for the sibling screens.
            if (siblings) assertEquals(name, "PLAYLIST_LOADED FRESH", heard.get(0));
            close(screen);

            record(name);
            Activity again = open(name).get();
            assertEquals(name, "PLAYLIST_LOADED FRESH", heard.get(0));
            // An EXPANDED broadcast here would mean the saved file was passed over.
            assertFalse(name, heard.contains("PLAYLIST_EXPANDED SAVED"));
            assertEquals(name, EXPANDED, rows(again));
        }
    }

    @Test
    public void outOfDateFileExpandsAgain() throws Exception {
        for (String name : EXPANDABLE) {
            close(open(name));
            File saved = playlistFile(name);
            // 25 * 3600 * 1000L is 90,000,000 ms, computed as a long.
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));

            record(name);
            Activity screen = open(name).get();
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
            assertEquals(name, EXPANDED, rows(screen));
            assertTrue(name, System.currentTimeMillis() - saved.lastModified() < 3600 * 1000L);
        }
    }

    /** A screen recreated while track info shows loads its file whatever its age (max age 0). */
    @Test
    public void outOfDateFileLoadsWhileTrackInfoShows() throws Exception {
        for (String name : EXPANDABLE) {
            close(open(name));
            assertTrue(playlistFile(name).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
            Bundle state = new Bundle();
            // The saved-state flag that, per the comment above, makes the screen load at any age.
            state.putBoolean("ShowingTrackInfo", true);

            record(name);
            Class<? extends Activity> type = Class.forName(PKG + name).asSubclass(Activity.class);
            // Built step by step instead of with setup() so create and postCreate receive the
            // saved bundle, as on recreation.
            opened.add(Robolectric.buildActivity(type, new Intent(host.app, type)).create(state).start().postCreate(state).resume());
            host.runServices();
            assertEquals(name, "PLAYLIST_LOADED FRESH", heard.get(0));
        }
    }

    @Test
    public void refreshReExpandsWithProgressUntilTheManagerAnswers() throws Exception {
        for (String name : new String[] {"Audio323598", "Audio323599"}) {
            Activity screen = open(name).get();
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The refresh item's action view is its progress indicator: absent before, set on
            // selection, cleared once the manager's broadcasts arrive.
            assertNull(name, refresh.getActionView());

            record(name);
            screen.onOptionsItemSelected(refresh);
            // Services have not run yet, so progress still shows here.
            assertNotNull(name, refresh.getActionView());
            host.runServices();
            assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
            assertNull(name, refresh.getActionView());
            assertEquals(name, EXPANDED, rows(screen));
        }
    }

    @Test
    public void unreadableFileIsExpandedAgain() throws Exception {
        // Truncated JSON: the file exists but cannot be parsed, so the manager reports
        // ERROR_LOADING rather than NOT_FOUND and then expands.
        try (FileOutputStream out = new FileOutputStream(playlistFile("Audio323598"))) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        record("Audio323598");
        Activity screen = open("Audio323598").get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void loaderAndExpanderErrors() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and leaves the loader marked failed.
            loader.open(host.app, "none.json");
            throw new AssertionError("missing file opened");
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.json"))) {
            // Valid JSON, but a top-level array; opening it must throw an IOException that is not
            // a FileNotFoundException.
            out.write("[1, 2]".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistLoader().open(host.app, "bad.json");
            throw new AssertionError("unreadable file opened");
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        } catch (IOException expected) {
            // an unreadable file is no missing one
        }

        Playlist.PlaylistExpander missingArray = new Playlist.PlaylistExpander(host.app);
        missingArray.name = "Audio323598/playlist";
        // With resource id 0 passed after the files array, build returns null.
        assertNull(missingArray.addTracks(host.app, R.array.Audio323598_track_files, 0,
                R.array.Audio323598_track_descriptions, R.array.Audio323598_track_types).build());

        Playlist.PlaylistExpander missingListing = new Playlist.PlaylistExpander("Audio323598/playlist", "t");
        String[] one = {"none.m3u"};
        // A listing file absent from the folder, with type "M3U", also makes build return null.
        assertNull(missingListing.expand(one, one, one, new String[] {"M3U"}).build());
    }

    /**
     * A CANCEL sent to each manager while it loads (held at the file it reads, a pipe) and while it
     * expands (held at the arrays it reads) ends that work as cancelled, dropping what it read.
     */
    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        // Each manager is cancelled twice: while its load blocks reading a pipe, then while its
        // expand blocks reading resource arrays.
        for (String name : new String[] {"Audio323598", "Audio323599", "Audio323600", "Audio323601"}) {
            Class<? extends IntentService> type = Class.forName(PKG + name + "_PlaylistManager").asSubclass(IntentService.class);
            String prefix = PKG + name + ".PlaylistManager.action.";
            File file = playlistFile(name);
            // mkfifo turns the playlist file into a pipe, so the manager's read blocks until the
            // writer thread opens it; exit code 0 means it was made.
            assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
            record(name);

            IntentService manager = host.service(type);
            // Called directly, so the load runs on the service's worker thread while the test
            // thread carries on.
            manager.onStartCommand(new Intent(prefix + "LOAD", null, host.app, type).putExtra(EXTRA + "FILENAME", file.getName()), 0, 1);
            // Polls for up to 5 seconds until STATUS becomes LOADING, showing the worker has
            // reached the read.
            for (long end = System.currentTimeMillis() + 5000; !"LOADING".equals(prefs(name).getString("STATUS", null)); ) {
                assertTrue(name, System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
            cancel(manager, type, prefix);
            // Writing to the pipe unblocks the reader; opening a pipe to write waits for a reader,
            // so the thread is a daemon and is joined with a 5-second limit.
            Thread writer = new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write("{\"id\": \"x/p\", \"tracks\": []}".getBytes("UTF-8"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            writer.setDaemon(true);
            writer.start();
            writer.join(5000);
            assertFalse(name, writer.isAlive());
            finish(manager, type);
            // Only the cancellation is heard; the playlist that was read is not loaded or saved.
            assertEquals(name, Arrays.asList("ERROR CANCELLED_LOADING"), heard);
            // Removing the pipe leaves no file, which the end of the loop checks the expand did
            // not recreate.
            assertTrue(file.delete());

            record(name);
            manager = host.service(type);
            Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(host.app);
            empty.name = name + "/playlist";
            // setCurrentPlaylist is static and called by reflection to install an empty playlist
            // before the expand.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, empty.build());
            Intent expand = expandIntent(name, type);
            // The manager's worker thread, whose stack shows where it waits.
            Thread worker = AppHost.workerLooper(manager).getThread();
            // Holding the AssetManager's lock blocks the worker when it reads the resource arrays;
            // CANCEL is sent while it is blocked, and leaving the block lets the worker continue.
            synchronized (manager.getResources().getAssets()) {
                manager.onStartCommand(expand, 0, 1);
                for (long end = System.currentTimeMillis() + 5000; !readingArrays(worker); ) {
                    assertTrue(name, System.currentTimeMillis() < end);
                    Thread.sleep(1);
                }
                cancel(manager, type, prefix);
            }
            finish(manager, type);
            assertEquals(name, Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
            // A cancelled expand writes no file.
            assertFalse(name, file.exists());
        }
    }

    /** A playing service takes the playlist each manager expanded, with the added tracks. */
    @Test
    public void expandHandsTheExpandedPlaylistToTheService() throws Exception {
        AudioService service = host.service(AudioService.class);
        for (String name : new String[] {"Audio323598", "Audio323599", "Audio323600", "Audio323601"}) {
            Class<? extends IntentService> type = Class.forName(PKG + name + "_PlaylistManager").asSubclass(IntentService.class);
            Playlist.PlaylistExpander one = new Playlist.PlaylistExpander(host.app);
            one.name = name + "/playlist";
            // A one-track playlist is set both as the service's playlist and as the manager's
            // current one before expanding.
            Playlist playing = one.expand(new String[] {"silence_1.wav"}, new String[] {"Silence 1"}, new String[0], new String[0]).build();
            service.setPlaylist(playing);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playing);

            IntentService manager = host.service(type);
            manager.onStartCommand(expandIntent(name, type), 0, 1);
            finish(manager, type);
            Playlist expanded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertTrue(name, expanded.getTrackCount() > 1);
            // Identity, not equality: the service holds the very object the manager now has as
            // current.
            assertTrue(name, expanded == service.getPlaylist());
        }
    }

    /**
     * Builds a screen's EXPAND intent carrying four resource ids looked up by name, e.g.
     * TRACK_TYPES lowercases to "track_types", loses "track_" and gives "Audio323598_track_types";
     * getIdentifier returns 0 when no such array exists.
     */
    private Intent expandIntent(String name, Class<? extends IntentService> type) {
        Intent expand = new Intent(PKG + name + ".PlaylistManager.action.EXPAND", null, host.app, type);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String arrayName = name + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + array + "_RES_ID", host.app.getResources().getIdentifier(arrayName, "array", host.app.getPackageName()));
        }
        return expand;
    }

    /** True while the thread waits for the asset manager to read a resource array. */
    private static boolean readingArrays(Thread thread) {
        // Looks for a getResourceStringArray frame anywhere in the stack and then reports whether
        // the thread is BLOCKED; without that frame the worker has not reached the read, or has
        // passed it.
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getMethodName().contains("getResourceStringArray")) return thread.getState() == Thread.State.BLOCKED;
        }
        return false;
    }

    private static void cancel(IntentService manager, Class<? extends IntentService> type, String prefix) {
        // Sent with start id 2, after the work's start id 1.
        manager.onStartCommand(new Intent(prefix + "CANCEL", null, manager, type), 0, 2);
    }

    /** Lets the manager finish, then ends it as Android does after its stopSelf. */
    private void finish(IntentService manager, Class<? extends IntentService> type) throws ReflectiveOperationException {
        // Runs the queued work on the manager's worker looper, then the main looper so broadcasts
        // arrive; removing it from host.services makes the next host.service call build a fresh
        // instance.
        shadowOf(AppHost.workerLooper(manager)).idle();
        AppHost.idleMain();
        manager.onDestroy();
        host.services.remove(type);
    }
}
