/*
 * Tests AudioService by calling onStartCommand with the same intents the screens send, then
 * checking its state, its current item and the local broadcasts it sends. Each action goes through
 * send, which runs the posted main-looper work so the state can be asserted right away, and play
 * advances the main looper's clock so tracks can run out. The listen setup records every
 * STATE_CHANGED, TRACK_CHANGED and ERROR broadcast as a short line in broadcasts, and the tests
 * compare the order of those lines. All tests share one AppHost and the AudioService instance it
 * creates.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's rules, driven by the intents and calls the screens and managers use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of every action, extra and broadcast name the service uses; the helpers append
     * "audio.action.", "extra." or "broadcast." to it.
     */
    private static final String P = "net.mivorio.dev594165.app805177.";
    private static final String ID = "Audio323601/playlist_805177_594165_323601";

    private final AppHost host = new AppHost(2000);
    private final AudioService service = host.service(AudioService.class);
    /**
     * One line per received broadcast, in arrival order: the action name without the prefix,
     * followed by the state or the error message when the intent carries one.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent that carries categories matches a filter only if the filter lists all of them,
        // so the default category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // STATE is read first, so a broadcast that has both extras records only its state;
                // TRACK_CHANGED carries neither, so its line is the bare action name.
                String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                        : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // The extra 10 characters drop "broadcast.", so ".../broadcast.ERROR" with message
                // "x" is recorded as "ERROR x".
                broadcasts.add(intent.getAction().substring(P.length() + 10) + (extra != null ? " " + extra : ""));
            }
        }, filter);
    }

    /** A playlist as a screen builds it: one track per file, titled by its file name. */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        // The file names are passed as both the URIs and the titles, and the two remaining arrays
        // are empty.
        return expander.expand(files, files, new String[0], new String[0]).build();
    }

    private void send(String action, int track) {
        // Every call uses start id 1 and flags 0, because these tests never check the service
        // stopping itself by start id.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
        // Runs what the service posted to the main looper so that its state is final before the
        // asserts.
        AppHost.idleMain();
    }

    private static void play(int millis) {
        // Advances the paused main looper's clock, which lets the shadow MediaPlayer's playback
        // progress and its completion callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endOfListStopsWithoutRepeatAndWrapsWithRepeatAll() {
        service.setPlaylist(playlist(ID, "silence_1.wav", "silence_2.wav"));
        send("PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The notification's content intent is a PendingIntent, and its shadow gives back the
        // activity intent that it wraps.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("net.mivorio.dev594165.app805177.Audio323601", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The second track is already the last, so without repeat NEXT leaves the index at 1.
        send("NEXT", 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Two seconds is long enough for the last track to end, and the asserts below expect the
        // service to have stopped and left the foreground.
        play(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After a stop there is no player, so the position reads -1 instead of 0.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat ALL_TRACKS, the end of the last track wraps to index 0, so silence_1.wav
        // plays instead of the service stopping.
        send("PLAY", 1);
        play(2000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("silence_1.wav", service.getCurrentItem().title);
        // PREVIOUS from index 0 wraps back to the last track.
        send("PREVIOUS", 0);
        assertEquals("silence_2.wav", service.getNowPlayingText());
    }

    @Test
    public void unplayableSourcesSendError() {
        String remote = "http://127.0.0.1:9/broken.wav";
        // Makes setting this remote URL as the data source throw, which is the case of a stream
        // that cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("refused"));
        service.setPlaylist(playlist(ID, "missing.wav", remote, "silence_1.wav"));

        // missing.wav does not exist, so the service sends STATE_CHANGED Stopped followed by the
        // ERROR naming the track.
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("ERROR Unable to play missing.wav", broadcasts.get(broadcasts.size() - 1));
        assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 2));

        broadcasts.clear();
        // A remote track first announces the track change and the Preparing state, and only then
        // fails with Stopped and the error.
        send("PLAY", 1);
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Stopped",
                "ERROR Unable to play " + remote), broadcasts);

        // A decoder error while preparing is retried twice before it counts.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the service creates, so the test can count
        // retries and raise an error on the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 2000 ms duration and a 1000 ms preparation delay, so the player
        // stays in Preparing until the test injects the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 1000));
        broadcasts.clear();
        send("PLAY", 2);
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals(AudioService.PlaybackState.Preparing, service.getState());
            // The error is raised on the newest player, because each retry creates a fresh one.
            players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            AppHost.idleMain();
        }
        // Three players means the first attempt plus two retries; the error broadcast comes only
        // after the third failure.
        assertEquals(3, players.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("ERROR Unable to play silence_1.wav", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void managerPlaylistReplacesThePlayingOne() {
        service.setPlaylist(playlist(ID, "silence_1.wav", "silence_2.wav"));
        send("PLAY", 1);

        // A playlist with a different id is ignored, and an empty playlist with the playing id is
        // ignored too, so the two-track list stays.
        AudioService.onPlaylistExpanded(playlist("Audio323598/other", "silence_1.wav", "silence_2.wav"));
        AudioService.onPlaylistExpanded(playlist(ID));
        AppHost.idleMain();
        assertEquals(2, service.getPlaylist().getTrackCount());

        // The same id with more tracks replaces the list, and the playing silence_2.wav is found
        // again at its new index 2 without playback stopping.
        Playlist expanded = playlist(ID, "silence_3.wav", "silence_1.wav", "silence_2.wav");
        AudioService.onPlaylistExpanded(expanded);
        AppHost.idleMain();
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // PREVIOUS then moves within the new list, from index 2 to silence_1.wav at index 1.
        send("PREVIOUS", 0);
        assertEquals("silence_1.wav", service.getCurrentItem().title);
    }

    @Test
    public void finishedDownloadPlaysOnceItsPlaylistIsLoaded() throws IOException {
        String id = "Audio323598/playlist_805177_594165_323598";
        // Besides the track index, the intent names the playlist to play, a title to show at once,
        // the manager's action prefix and a PendingIntent that asks the manager to load the
        // playlist file.
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", id).putExtra(P + "extra.TITLE", "Downloaded")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio323598_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio323598_PlaylistManager.createLoadIntent(host.app, "Audio323598_playlist.json"), 0));

        // No saved playlist: the manager reports it not loaded and the service gives up.
        service.onStartCommand(play, 0, 1);
        // The title from the intent is shown before any playlist has loaded.
        assertEquals("Downloaded", service.getNowPlayingText());
        // Runs the manager's load request; with no saved file the service reports
        // error_no_playlist and stays Stopped.
        host.runServices();
        assertEquals("ERROR " + host.app.getString(R.string.error_no_playlist), broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Saves the playlist under the file name the load intent names, so the second start can
        // load it.
        new Playlist.PlaylistLoader(playlist(id, "silence_1.wav", "silence_2.wav")).save(host.app, "Audio323598_playlist.json");
        // The second start, with start id 2, now gets the loaded playlist and plays index 1, which
        // is silence_2.wav, in the foreground.
        service.onStartCommand(play, 0, 2);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(id, service.getPlaylist().id);
        assertEquals("silence_2.wav", service.getCurrentItem().title);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }
}
