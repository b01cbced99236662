/*
 * Tests playback on the three screens with controls, driving each one as a user would: row taps,
 * the buttons, the seek bar listener, the options menu and a row's context menu, all against the
 * AudioService from one shared AppHost. Each test loops over the screens in turn, and the service,
 * with its playlist and modes, stays alive from one screen to the next; this is why tests stop
 * playback or turn repeat off before the next pass. After each action, host.runServices passes the
 * started requests to the service, and the assertions read both the service's state and the views
 * the screen refreshed.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback as a user runs it on the three screens with controls: row taps, the control buttons,
 * the seek bar, the options menu and the row context menu, against the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The order matters, because each screen's pass starts with whatever the earlier screens left
     * playing.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio323598.class, Audio323599.class, Audio323601.class);

    /**
     * The asserts expect every track to last 10 seconds: the total time reads 0:10 and the seek
     * bar's maximum is 10000.
     */
    private final AppHost host = new AppHost(10000);
    private final AudioService service = host.service(AudioService.class);

    private ActivityController<? extends Activity> launch(Class<? extends Activity> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs the requests the launch started, such as the playlist load, so that the list and
        // buttons are filled before the asserts.
        host.runServices();
        return controller;
    }

    private RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private int rowOf(Activity screen, String title) {
        AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are matched by exact title, and the first match wins.
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void tapRow(Activity screen, String title) {
        // Clicks the row's own view, so the screen's click handling picks the track and starts
        // playback.
        list(screen).findViewHolderForAdapterPosition(rowOf(screen, title)).itemView.performClick();
        host.runServices();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(Activity screen, int id) {
        // Clicks the options menu item with this id through the activity's shadow.
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Exactly one of play and pause shows, pause only while the service plays this screen's list. */
    private void assertButtons(Activity screen, boolean pause) {
        // The screen's class name labels any failure, because the same check runs for all three
        // screens.
        assertEquals(screen.getLocalClassName(), pause, screen.findViewById(R.id.pause).isShown());
        assertEquals(screen.getLocalClassName(), !pause, screen.findViewById(R.id.play).isShown());
    }

    private void assertPlaying(Activity screen, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(screen, R.id.track_title));
        assertButtons(screen, true);
    }

    /** The visibilities the elapsed time takes over the next second and a half. */
    private static Set<Integer> timeVisibility(Activity screen) {
        // Six 250 ms steps cover 1.5 seconds, which is long enough to see the elapsed time blink
        // while paused.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void rowTapPlaysPauseBlinksAndPlayResumes() {
        for (Class<? extends Activity> type : SCREENS) {
            // Records what an earlier screen left playing, so the test can check that launching
            // this screen did not change it.
            AudioItem before = service.isPlaying() ? service.getCurrentItem() : null;
            Activity screen = launch(type).get();
            // 98 opens idle; 99 and 01 start track 0 on a first launch unless another list plays.
            boolean own = type.getName().equals(service.getPlaylist().ownerClassName);
            if (before != null) assertSame(type.getSimpleName(), before, service.getCurrentItem());
            assertButtons(screen, service.isPlaying() && own);
            if (!own && service.isPlaying()) {
                // 99 opens while 98's list plays: next only moves this list's selection.
                AudioItem playing = service.getCurrentItem();
                click(screen, R.id.next);
                assertSame(playing, service.getCurrentItem());
                // The activated row marks the screen's selection, and it moves even though
                // playback does not.
                assertTrue(list(screen).findViewHolderForAdapterPosition(0).itemView.isActivated());
            }

            tapRow(screen, "Silence 2");
            assertPlaying(screen, "Silence 2");
            // The total time is minutes and seconds, so the 10000 ms track reads 0:10.
            assertEquals("0:10", text(screen, R.id.time_total));
            // Tapping a row hands playback to this screen's list, so the next screen sees a list
            // owned by another screen.
            assertEquals(type.getName(), service.getPlaylist().ownerClassName);

            click(screen, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertButtons(screen, false);
            // While paused, the elapsed time switches between visible and invisible; while playing
            // it stays visible.
            assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibility(screen));

            click(screen, R.id.play);
            assertPlaying(screen, "Silence 2");
            assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), timeVisibility(screen));
        }
    }

    @Test
    public void nextPreviousSeekAndStop() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launch(type).get();
            tapRow(screen, "Silence 1");
            AudioListAdapter rows = (AudioListAdapter) list(screen).getAdapter();

            click(screen, R.id.next);
            // Next plays the list's second row, whose title differs between screens, so it is read
            // from the adapter.
            assertPlaying(screen, rows.getItem(1).title);
            click(screen, R.id.prev);
            assertPlaying(screen, "Silence 1");

            SeekBar bar = screen.findViewById(R.id.seekbar);
            assertEquals(10000, bar.getMax());
            // fromUser true makes the screen treat the change as a user seek to 4000 ms, which the
            // service applies and the label shows as 0:04.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
            AppHost.idleMain();
            assertEquals(4000, service.getCurrentPosition());
            assertEquals("0:04", text(screen, R.id.time_current));

            menu(screen, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertButtons(screen, false);
            // After stop, the elapsed time resets to 0:00.
            assertEquals("0:00", text(screen, R.id.time_current));
        }
    }

    @Test
    public void trackEndAdvancesAndRepeatButtonRepeats() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launch(type).get();
            tapRow(screen, "Silence 1");
            String second = ((AudioListAdapter) list(screen).getAdapter()).getItem(1).title;

            // Ten seconds runs the first track to its end, and with repeat off playback moves on
            // to the second row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
            assertPlaying(screen, second);

            // One tap from repeat off selects repeating the current song, which the toast
            // confirms.
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            // Another full track length replays the same track, and the index stays at 1 instead
            // of moving on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
            assertPlaying(screen, second);
            assertEquals(1, service.getPlaylist().getCurrentIndex());

            // Turning repeat off keeps the next screen's pass from starting in repeat-one mode.
            menu(screen, R.id.repeat_mode_off);
        }
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndSurviveReopening() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = launch(type);
            Activity screen = controller.get();
            click(screen, R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(screen, R.id.indicator_repeat);
            // A second tap moves from repeating the current song to repeating all songs.
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            // Destroying the screen and launching it again checks that the modes are read back,
            // not kept in the old activity.
            controller.pause().stop().destroy();
            host.runServices();

            screen = launch(type).get();
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // The toolbar's checked items show the shuffle and repeat modes the playlist holds.
            assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
            Playlist playlist = service.getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

            menu(screen, R.id.shuffle_mode_off);
            menu(screen, R.id.repeat_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            // With repeat off again, one tap gives repeat-current once more, which shows that the
            // taps cycle through the modes.
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            menu(screen, R.id.repeat_mode_off);
        }
    }

    @Test
    public void sharesSendListeningText() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = launch(type).get();
            tapRow(screen, "Silence 2");
            // Sharing from the options menu sends the playing track's title.
            menu(screen, R.id.share);
            assertShared(screen, "Listening to Silence 2");

            ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
            int row = rowOf(screen, "Remote silence");
            // createContextMenu calls the screen's context-menu setup for this row, so the share
            // item is found by its title, not by a fixed position.
            list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(contextMenu);
            MenuItem share = null;
            for (int i = 0; i < contextMenu.size(); i++) {
                if (contextMenu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share))) {
                    share = contextMenu.getItem(i);
                }
            }
            screen.onContextItemSelected(share);
            // Sharing a remote row appends the row's URI to the title.
            assertShared(screen, "Listening to Remote silence " + service.getPlaylist().getItem(row).uri);
        }
    }

    private void assertShared(Activity screen, String text) {
        // Takes the next started activity, so each call checks one share in the order they were
        // made.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
