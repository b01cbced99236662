package net.mivorio.dev594165.app805177;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener of the control buttons and as the adapter's row click and row menu
 * listener; refreshPlaylistView passes this activity for the adapter's first three arguments.
 */
public class Audio323599 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * Assigned in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // Colors used for the player controls, updated when the toolbar swatch is ready
    private int activeColor = -536870913, inactiveColor = -536870913;

    // Background color of the music controls
    private int startColor;

    // Speeds up getting of Play/Pause buttons
    private ImageButton playButton;
    /**
     * Looked up on first need by onCreate or updatePlayPauseButtons and then kept; the play and
     * pause buttons swap visibility so one of them shows at a time.
     */
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through AppLabel.getLabelId; the resolved id gives the app
     * label used as the fallback share text.
     */
    int labelId = -1;

    /**
     * The list the adapter shows. It stays null until onCreate builds it or the manager's load or
     * expand result arrives, and it may be swapped for the service's own instance when
     * playerConnection finds both describe the same playlist, so later index and mode changes
     * reach the player too.
     */
    private Playlist playlist;

    private StreamType playerMode = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one instead of making another toast.
     */
    private Toast toast = null;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 to
     * start once and is cleared after the first attempt in playerConnection or
     * refreshPlaylistView, whichever has both the playlist and the service first.
     */
    private boolean initialLoad;
    /**
     * Set when playerConnection connects and cleared in onDestroy; most callers null-check it
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call already made, so onStart does not bind again while
     * one is in flight; onStop unbinds when either flag is set and clears both. cacheBound tracks
     * the cache bind in the same way.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop; the context menu falls back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Created in onCreate from the layout with a fixed size and a LinearLayoutManager; its adapter
     * is created on the first refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null when the menu has not been built or refresh
     * was removed because the list is not expandable; the refresh spinner is attached to it.
     */
    private MenuItem refreshItem;

    // Used to hold state at activity recreate before refresh action is created
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Whether the track arrays hold entries the manager has to expand; it decides between loading
     * through the manager and building from resources, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * The three text views are found lazily by setCurrentTime, setTotalTime and setTrackTitle;
     * playTrack and onStop set trackTitleView back to null, and updateSeekBar takes that null as
     * the cue to fetch the title from the service again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Feature switches read by onCreateTrackMenu to add entries, by onContextItemSelected to act
     * on them and by onCreateOptionsMenu for the share action; all five start true.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * Blink phase flipped by the blinker on each tick; it says whether the next tick shows or
     * hides the current time.
     */
    private boolean titleVisible = false;

    /**
     * Shown in the time labels when the position or duration is -1, after a stop and while a new
     * track is preparing.
     */
    private static final String UNKNOWN_TIME = "0:00";
    /**
     * Created with the looper of the thread that builds the activity; the track info callbacks
     * post their dialog work here so it runs on that thread's queue.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again on each updateSeekBar and set to null in onStop, which ends the
     * progressUpdater loop at its next run.
     */
    private SeekBar seekBar;

    /**
     * Blinks the current time while paused: the runnable hides or shows the label on each tick.
     * The Paused broadcast, a reload and a paused player at bind time start it; Playing, Stopped
     * and Preparing stop it and force the label visible so a stop cannot leave it hidden.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily, so ticks before the first setCurrentTime do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and reposts itself one second later
     * only while the player reports playing, so a pause or stop ends the loop without a separate
     * cancel. updateSeekBar schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop when the service is gone or onStop has dropped the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means the player has none yet; the label then shows 0:00 instead of
            // a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime(UNKNOWN_TIME);
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Saves the info dialog texts, the pending lookup, the refresh flags and the title text so
     * onCreate can rebuild them after recreation, under the ARG_ keys declared below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running when the screen goes away is saved as its item, so the progress
        // dialog restored on recreation starts the lookup again in onPrepareDialog.
        if (pendingItem != null) {
            outState.putParcelable(ARG_PENDING_BUNDLE, pendingItem);
        }
        outState.putString(ARG_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(ARG_SHOWING_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is read from the live dialog at save time; when the dialog is not
        // showing, the previous trackInfoScrollY is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(ARG_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(ARG_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(ARG_IS_EXPANDABLE, playlistExpandable);
        outState.putString(ARG_STATUS_TEXT, statusText);
    }

    /**
     * Ids of the two managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch
     * on.
     */
    private static final int INFO_DIALOG_ID = 2;
    static final int LOAD_INFO_DIALOG_ID = 3;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same key or
     * the value is lost on recreation.
     */
    private static final String ARG_PENDING_BUNDLE = "GettingTrackInfo";
    private static final String ARG_LAST_BAD_HTML = "LastBad7Html";
    private static final String ARG_SHOWING_INFO_DIALOG = "ShowingTrackInfo";
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ARG_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String ARG_NEED_REFRESH = "NeedRefreshAction";
    private static final String ARG_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_STATUS_TEXT = "StatusText";


    // Dialog-related data
    AudioItem pendingItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it; the result callbacks and showTrackInfoDialog set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical scroll of the info dialog, reset to 0 for a new dialog and restored after
     * recreation through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections; onPrepareDialog hides each section whose text is null or
     * empty, so an empty string is how a section is left out.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before the info dialog is shown until its OK button or a cancel;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated by onCreateDialog for the info dialog and filled by onPrepareDialog.
     */
    View trackInfoView;

    // Last page that returned no info; it is not fetched again
    volatile String lastBadHtml;

    // Track to play once the service is connected, taken from the launching intent
    private int autoPlayTrack = -1;

    // Shows the basic info of an item whose metadata could not be read
    static class InfoLoadFailedRunnable implements Runnable {
        /**
         * A weak reference lets the activity be collected while a posted runnable waits; run then
         * does nothing.
         */
        private final WeakReference<Audio323599> ref;
        private final AudioItem item;

        InfoLoadFailedRunnable(Audio323599 activity, AudioItem item) {
            ref = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio323599 activity = ref.get();

            if (activity != null) {
                // The progress dialog goes first; SearchResult.empty() makes showTrackInfoDialog
                // show only the item's own title and description.
                activity.removeDialog(LOAD_INFO_DIALOG_ID);
                activity.showTrackInfoDialog(item, SearchResult.empty());
            }
        }
    }

    // Fills the track info dialog with the metadata read by a task
    static class TrackInfoLoadedRunnable implements Runnable {
        /**
         * Weak, as in InfoLoadFailedRunnable, so a finished lookup does not keep a replaced
         * activity alive.
         */
        private final WeakReference<Audio323599> ref;
        private final AudioItem item;
        private final TrackInfo info;

        TrackInfoLoadedRunnable(Audio323599 activity, AudioItem item, TrackInfo info) {
            ref = new WeakReference<>(activity);
            this.item = item;
            this.info = info;
        }

        @Override
        public void run() {
            Audio323599 activity = ref.get();

            if (activity != null) {
                activity.removeDialog(LOAD_INFO_DIALOG_ID);

                // Albums are joined with commas: ["A", "B"] gives "A, B", one album is used as is,
                // and an empty list gives an empty string, which hides the album section.
                if (info.albums.size() == 1) {
                    activity.trackInfoAlbum = info.albums.get(0);
                } else {
                    StringBuilder builder = new StringBuilder();

                    for (String album : info.albums) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }

                        builder.append(album);
                    }

                    activity.trackInfoAlbum = builder.toString();
                }

                // Title and description come from the playlist item, artist and year from the
                // metadata; trackInfoShoutcast is emptied so that section stays hidden for files.
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoYear = info.year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                // The flag is set before showDialog because onPrepareDialog fills the view only
                // while it is true.
                activity.showingTrackInfo = true;
                activity.showDialog(INFO_DIALOG_ID);
            }
        }
    }

    /**
     * Receives file metadata from AssetTrackInfoTask or StreamTrackInfoTask and turns it into
     * dialog work posted on the activity's handler: a result fills the full dialog, null shows the
     * basic one.
     */
    static class TrackInfoCallback implements TrackInfoListener {
        WeakReference<Audio323599> reference;
        final AudioItem item;

        TrackInfoCallback(Audio323599 parent, AudioItem item) {
            reference = new WeakReference<>(parent);
            this.item = item;
        }

        public void onTrackInfoLoaded(TrackInfo info) {
            Audio323599 activity = reference.get();
            if (activity != null) {
                // Clearing the pending item and task first means a save from here on no longer
                // restarts the lookup on recreation.
                activity.pendingItem = null;
                activity.infoTask = null;

                if (activity.handler != null) {
                    if (info != null) {
                        activity.handler.post(new TrackInfoLoadedRunnable(activity, item, info));
                    } else {
                        activity.handler.post(new InfoLoadFailedRunnable(activity, item));
                    }
                }
            } // else activity has been recreated, ignore result
        }
    }

    /**
     * Turns player broadcasts into control updates. It drops every broadcast while the service is
     * not playing this playlist, so a player started from another screen leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is a PlaybackState name; after any state change the rows are redrawn
            // below.
            if ("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.STATE");
                intent.getIntExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // updateSeekBar sets the duration, shows the position and starts
                    // progressUpdater; the time stops blinking and is shown steadily.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Only the buttons change; the time label keeps its value and starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Resets the bar and time. The title is cleared unless it is the no-track
                    // text: a song title becomes empty, while the no-track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime(UNKNOWN_TIME);

                        updatePlayPauseButtons(false);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, and the bar and time go back to the start until playing begins.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime(UNKNOWN_TIME);
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their per-track state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which moves the bar back to the start.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev594165.app805177.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track text. While the player is stopped, a
                // non-empty text is cleared when the current title is not the no-track text,
                // matching what the Stopped branch leaves on screen.
                String titleText = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.NOW_PLAYING_TEXT");

                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.mivorio.dev594165.app805177.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // as it was.
                String errorMsg = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the local one, a
     * failed load falls back to expanding from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // isCurrentPlaylist is worked out before the field is replaced, so it compares the
            // service's list with the previous local one.
            if ("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service has no other playlist, the loaded one is handed to it
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the loaded list is used, so the user's
                // stored choices win over the ones in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio323599_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track and playback state into
                    // the loaded list when both are the same playlist.
                    playlist = mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is written back through the manager so the playlist file
                    // matches what is shown.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // Mirrors playerConnection: a paused player gets its blinking time back after
                    // the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again from the resource
                // arrays; expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service has no other playlist, the expanded one is handed to it
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as PLAYLIST_LOADED except the save, because the expand request
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio323599_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlist = mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not the manager handed back a list.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing yet
            } else if ("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the spinner started by
                // expandPlaylist; loading and saving errors are ignored.
                String statusStr = intent.getStringExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Null or empty messages are ignored; the toast is made once with empty text and then reused
     * through setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the cache records of this playlist in line with the files on disk and with the
     * player, on a background thread, and returns whether any record changed so onPostExecute
     * knows to redraw. For each track it clears a cached flag whose file is gone and settles a
     * DOWNLOADED record to cached or NONE; when the player service is bound it also starts queued
     * downloads, marks the current track's playback status and turns stale PLAYING or STREAMING
     * marks into STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] obj) {
            boolean changed = false;

            // Without the playlist or the cache service nothing is checked and false is returned.
            if (playlist != null && cacheService != null) {
                // When caching is off, fileExists below stays false, so a cached flag is cleared
                // and a DOWNLOADED record is set to NONE even if the file is still there.
                boolean iscachingEnabled = NetworkChecker.canCache();
                boolean queueEnabled = NetworkChecker.canDownload();

                if (audioService != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, current is false, so the current-track
                    // branch below is skipped whatever currentTrack holds.
                    AudioItem currentTrack = current ? audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = playlist.getTrackCount();

                    // isCancelled is checked per track so the cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Example: a track marked cached whose file was deleted gets its flag
                            // cleared and changed becomes true, so the rows are redrawn once the
                            // task finishes.
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    File file;
                                    boolean fileExists = false;
                                    if (iscachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        File file;
                                        boolean fileExists = false;
                                        if (iscachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            cacheService.setItemFlag(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemStatus state = cacheItem.status;

                                // Queued records start downloading only when the network checker
                                // allows downloads and the track is cacheable and not a live
                                // stream.
                                if (queueEnabled && state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // player's current one in this playlist is stale and becomes
                                    // STOPPED.
                                    if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) &&
                                            !(current && isCurrentTrack)) {
                                        cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current track in this playlist gets STREAMING or
                            // PLAYING by how it is played, or PAUSED; a stopped player leaves its
                            // record unchanged.
                            if (current && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; queued downloads and
                    // playback marks are left as they are.
                    int tracks = playlist.getTrackCount();

                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    File file;
                                    boolean fileExists = false;
                                    if (iscachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        File file;
                                        boolean fileExists = false;
                                        if (iscachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            cacheService.setItemFlag(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result is read back by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Runs on the main thread; the list is redrawn only when a record changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) obj;

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The binder is a ServiceBinder holding the service; once connected, the cache files for this
     * screen are set up and a sync task reconciles the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache files are selected and preloaded before the sync task starts reading
            // records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio323599_cache.dat");

            // The rows' cache states are brought in line once the service is there.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so the next onStart binds again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private AudioCacheOperations cacheSession;

    /**
     * Adopts the player service: a service with no or an empty playlist is handed the local list,
     * a service already on the same playlist lends its instance to this screen and to the adapter
     * so both share one current index, and a service on another playlist is left alone. Afterwards
     * the autoplay request runs at most once and the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceBound and audioService are set before updateSeekBar, which reads them.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            // A paused player shows a blinking time instead of a steady one.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing here runs while the playlist is still loading; refreshPlaylistView then
            // handles autoplay when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track asked for by the launching intent wins over the first-launch autoplay.
                // Both flags are cleared, so either happens at most once per activity instance.
                // Autoplay never interrupts playback, as in refreshList.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // Example: the service is paused on another playlist, so idle is true and the
                // requested track starts; paused on this playlist, idle is false and the paused
                // track stays paused.
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    // Initial autoplay of first track on first launch.
                    if (idle) playTrack(0);
                    initialLoad = false;
                }
            }

            // Indicators are drawn from the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Carries the player's current track into a newly loaded or expanded list and hands the list
     * to the service. With no service or no list it returns the list untouched; when the service
     * is on a different playlist it returns early without handing it over, so that playlist keeps
     * playing.
     */
    private Playlist mergePlaylist(Playlist localPlaylist) {
        if (audioService == null || localPlaylist == null) {
            return localPlaylist;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.beginSync();

            // matches is checked against the playlist field, which both callers have just set to
            // localPlaylist.
            if (!servicePlaylist.matches(playlist)) {
                // Only a playlist the service already plays keeps the service's current track
                if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                    return localPlaylist;
                }

                // The service's index is trusted only when its item is the track the player is on;
                // otherwise the current track is looked up in the new list, first as an item, then
                // by uri. Example: the service is on index 4, but after a reorder index 4 holds
                // another track and the current track is found at 7, so the new list starts at 7.
                int serviceIndex = servicePlaylist.getCurrentIndex();

                if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    serviceIndex = -1;
                    if (currentItem != null) {
                        serviceIndex = localPlaylist.indexOfItem(currentItem);
                        if (serviceIndex == -1) {
                            String url = currentItem.uri;
                            serviceIndex = localPlaylist.indexOfUri(url);
                        }
                    }
                }

                // An index that is still -1 or out of range leaves the new list's current index as
                // loaded.
                if (localPlaylist.isValidIndex(serviceIndex)) {
                    localPlaylist.setCurrentIndex(serviceIndex);
                }
            }

            // The playback state is copied so the rows show the right state for the current track.
            localPlaylist.state = audioService.getState();
        }

        // The merged list goes to the service with its retry count reset, as at each setPlaylist
        // call in this class.
        audioService.setPlaylist(localPlaylist);
        audioService.retryCount = 0;
        return localPlaylist;
    }

    /**
     * statusText keeps the title for onSaveInstanceState and for the Stopped checks in
     * AudioServiceReceiver, even when the view is missing.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "Band", empty album and
     * year "1999" give "Song (Band, 1999)"; a remote item adds a space and its uri; with no title
     * the uri alone is used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                StringBuilder details = new StringBuilder();

                for (String detail : new String[]{item.artist, item.album, item.year}) {
                    if (detail != null && detail.length() > 0) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }

                        details.append(detail);
                    }
                }

                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }

                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Context menu entries carry the track position as item id and the action as group id, as set
     * in onCreateTrackMenu; an id of -1 is not one of them and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean startedPlayback = false;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. The group id rides
            // through the write-settings and storage permission steps as the request code, so the
            // final callback knows which sound to set. Example: group 2 where settings cannot be
            // written shows the write-settings prompt, and onActivityResult later calls
            // requestSoundPermission(2, pos).
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }

                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }

                break;
            }
            // Shares the row's describeItem text as plain text; a missing row or playlist shows an
            // error toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent share = null;
                    int id;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        if (trackItem != null) {
                            String description = describeItem(trackItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            id = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        id = R.string.error_no_playlist;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                break;
            }
            // Stores the row as pendingItem and shows the progress dialog; onPrepareDialog then
            // starts the lookup for it.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);

                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(LOAD_INFO_DIALOG_ID);
                    }
                }

                break;
            }

            // Download and play: builds a PLAY intent for AudioService naming the track, the
            // playlist, the manager prefix and a pending intent that reloads the playlist file,
            // wraps it as a PendingIntent and passes it with the download as its autoplay intent.
            // Live streams and tracks that cannot be cached are skipped without a message.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId, so a later download does not replace the intent
                        // of an earlier one.
                        int requestCode = NotificationIds.nextId();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev594165.app805177.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio323599_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio323599_PlaylistManager.newLoadIntent(this, "Audio323599_playlist.json");
                        playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly; otherwise the same
                        // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                        // set.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        startedPlayback = true;
                    }
                }

                break;

            // Download only: same checks as download and play, with AUTOPLAY false when the
            // service has to be started by intent.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(pos);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }

                break;

            // Play and resume both go through playTrack, which asks the player to play the row.
            case 14:
            case 15:
                playTrack(pos);
                startedPlayback = true;
                break;

            case 16:   // Pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canPause;

                    // Pause, stop and rewind act only on the current row of the list the service is
                    // playing.
                    canPause = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(pos);

                    if (canPause) {
                        audioService.retryCount = 0;

                        audioService.setAutoStart(false);
                        Intent screenIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(screenIntent);
                    }
                }
                break;

            case 17:   // Stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canStop;

                    canStop = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(pos);

                    if (canStop) {
                        audioService.retryCount = 0;

                        audioService.setAutoStart(false);
                        Intent screenIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(screenIntent);
                    }
                }
                break;

            // Rewind: on the current row of the playing list the player seeks to 0; with the cache
            // service bound the row's cache value is set to 0 in both cases, so a row that is not
            // playing can be reset too. The rows are redrawn only when something was reset.
            case 18:   // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean canSeek;

                    canSeek = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(pos);

                    if (canSeek) {
                        audioService.retryCount = 0;

                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheValue(playlist.getItemUri(pos), 0);
                        }

                        rewound = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setCacheValue(playlist.getItemUri(pos), 0);

                            rewound = true;
                        }
                    }

                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;

            // Groups not handled here belong to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        if (startedPlayback) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void setContentView() {
        // Layout holding the recycler, the music_controls stub and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is pinned to the toolbar or removed by shareMenuEnabled. Refresh is kept only when
     * needRefreshAction is set; its item is remembered, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes. Example: REPEAT_MODE ALL_TRACKS checks
     * repeat_mode_all, any mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off, and
     * shuffle shows on unless the mode is SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh stores scroll and player state, then rebuilds the list from the resource
            // arrays through the manager.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share prefers the player's now playing text, plus the uri of a remote current item;
            // without a loaded track it describes the current row of the local list, and with
            // neither it falls back to the app label. Example: playing "Song A" from a remote uri
            // gives the listening_to text for "Song A", a space and the uri.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, description);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent screenIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(screenIntent);
                }

                handled = true;

                break;
            default:
                break;
        }

        // Items handled here return true; others return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * True when the service is bound and its playlist is the same as the local one; receivers and
     * controls use it to ignore a player started elsewhere.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Tints the shuffle button with the active color in SHUFFLE and the inactive color otherwise;
     * returns early when the controls have no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null) {
            return;
        }

        int colorFilter;

        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = inactiveColor;
                break;

            case SHUFFLE:
                colorFilter = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = inactiveColor;
                break;
        }

        shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local and the service playlist, shuffling them for SHUFFLE, redraws the
     * indicator, stores the mode under PLAYLIST_MODE for getShuffleMode and shows the message when
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when it is not the one shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the active
     * color, OFF and any other mode with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton == null) {
            return;
        }

        int colorFilter;

        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = inactiveColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = activeColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                colorFilter = activeColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = inactiveColor;
                break;
        }

        repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows pause and hides play only when active is true and the player is on this playlist; in
     * every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean isPlayingPlaylist = active && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands the local list to the service and plays its current index, or 0 without a list;
     * pause and stop send the service's own actions to it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent screenIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                screenIntent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                screenIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
                startService(screenIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent screenIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(screenIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent screenIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(screenIntent);
            }
        } else if (id == R.id.prev) {
            // When the player is on this list, prev and next go to the service; otherwise only the
            // local current row moves and the rows are redrawn, without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent screenIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(screenIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent screenIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(screenIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    // nothing
                    break;
            }
        }
    }

    /**
     * Named preferences holding the repeat and shuffle modes; scroll position and player state go
     * to the activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SAVE_PREFS, MODE_PRIVATE);
    }

    private static final String SAVE_PREFS = "net.mivorio.dev594165.app805177.AudioActivity";

    // Text shown as the track title
    private String statusText;

    /**
     * Points the adapter at the current list, creating it on first use, scrolls to the saved top
     * row, and runs the pending autoplay when the service is already bound. Autoplay is done here
     * or in playerConnection, whichever finds both the playlist and the service first, and both
     * flags are cleared after the first attempt.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323599));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savePrefs = getPreferences(Context.MODE_PRIVATE);
        if (savePrefs != null) {
            // listIndex is the top row stored by savePlaylistState; 0 when nothing was stored.
            int index = savePrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            // Same idle rule as playerConnection: a stopped player, or one paused on another
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // Without a requested track, only a first launch starts track 0.
            if (!initialLoad) {
                return;
            }

            boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                playTrack(0);
            }
        }

        initialLoad = false;
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323599_activity_title);
    }

    /**
     * Reads REPEAT_MODE from preferences, OFF when unset; a stored name that is not a RepeatMode
     * constant makes valueOf throw. The fallbacks to the playlist, the service and OFF are reached
     * only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, SEQUENTIAL when
     * unset.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index, in the activity's preferences; onPause and the refresh action call
     * it, and refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1) {
                topItem = 0;
            }
            SharedPreferences savePrefs = getPreferences(Context.MODE_PRIVATE);

            if (savePrefs != null) {
                SharedPreferences.Editor editor = savePrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    static private boolean sEnabled = true;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed, the stored sound
     * request goes on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
     * returned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false. It
     * hides the ringtone entry and refuses ringtones on devices without a phone.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Wires the controls, restores saved state, then gets the playlist: an expandable list is
     * loaded through the manager, a plain one is built from resource arrays at once, and when the
     * manager is already busy the screen only restores its refresh state. Theme colors are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio323599_activity_title);
        // The controls are inflated from a stub; with NO_ID the inflated view keeps the id of its
        // own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists gets this activity as click listener; onClick tells them apart
        // by id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet resolved.
        if (labelId == -1) {
            labelId = AppLabel.getLabelId(this);
        }

        // Set when the track info dialog is shown or its info is being loaded
        boolean trackInfoActive = false;

        // Restores what onSaveInstanceState wrote; trackInfoActive becomes true when the info
        // dialog was showing or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_INFO_DIALOG);
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(ARG_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(ARG_PENDING_BUNDLE);

            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(ARG_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(ARG_IS_EXPANDABLE);
        }

        boolean isNotification;

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            isNotification = false;
        }

        // Autoplay of track 0 applies only to a fresh launch not opened from a notification, so
        // recreation keeps whatever is playing.
        initialLoad = (savedInstanceState == null) && !isNotification;

        // Example: with an expandable list, the manager is asked to load the saved file with a
        // maximum age of 0 while track info is active, and of one day, 86400000 ms, otherwise.
        if (!Audio323599_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323599_track_types, R.array.Audio323599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(trackInfoActive ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                // A list without expandable entries is built straight from the resource arrays and
                // is not loaded through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio323599/playlist_805177_594165_323599";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio323599_track_files,
                        R.array.Audio323599_track_titles,
                        R.array.Audio323599_track_descriptions,
                        R.array.Audio323599_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
                // Saved, so a finished "Download and play" can load it from the playlist file.
                savePlaylist();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are worked out
            // again.
            if (savedInstanceState == null) {
                // necessary to restore refresh button if refreshing and screen was rotated
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio323599_track_types, R.array.Audio323599_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running shows the spinner, which waits for the menu if needed.
            if (Audio323599_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * False for null and for the page that last returned nothing, so that page is not fetched
     * again.
     */
    private boolean isNewHtml(String path) {
        return path != null && !(path.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: this builds each one the first time showDialog asks for it, and
     * onPrepareDialog fills it each time it is shown. The progress dialog is removed after use, so
     * a new one is built per lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case LOAD_INFO_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the pending item so a later save does not restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(LOAD_INFO_DIALOG_ID);
                        }
                    }
                });

                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the info dialog for a live stream or a failed lookup. The work is posted to the
     * handler so it runs on the handler's thread, and the progress dialog is removed first.
     */
    private void showTrackInfoDialog(AudioItem item, SearchResult info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio323599.this.removeDialog(LOAD_INFO_DIALOG_ID);
                    String shoutcast;

                    // A null or empty result shows only the item's title and description.
                    if (info == null || info == SearchResult.empty()) {
                        trackInfoTitle = item.title;

                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");

                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves "Radio X".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status text: online when status is non-zero, otherwise offline, followed
                        // by listener counts and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections are hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Picks the active color, where -1 means the contrast color of the toolbar theme's primary
     * color, derives the inactive color from the theme and the active one, and tints the controls:
     * play, pause, prev, next and the texts active, shuffle and repeat inactive. With -1 and no
     * toolbar theme the active color keeps its previous value.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, resId));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, resId), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called each time a managed dialog is shown, including when it comes back after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == INFO_DIALOG_ID) {
            // Each section's heading, line and text are shown together when its text is non-empty
            // and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    } else {
                        titleString = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleString);
                }

                View separatorView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                separatorView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                separatorView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                separatorView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                separatorView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separatorView != null) separatorView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == LOAD_INFO_DIALOG_ID) {
            // Starts the lookup for the pending item: a live stream page through HtmlTrackInfoTask
            // unless that page failed last time, an asset through AssetTrackInfoTask on its file
            // descriptor, anything else through StreamTrackInfoTask on its uri.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new HtmlInfoCallback(this, item));
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, SearchResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            // Assets are looked up under the playlist folder when it has one:
                            // folder "audio" with URL "a.mp3" opens "audio/a.mp3". A recreated
                            // screen may restore this dialog before its playlist is loaded again.
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + '/' + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending lookup and shows
                            // the basic dialog.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio323599.InfoLoadFailedRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up. The progress dialog is removed on a later pass of the loop,
                // after it has been shown, and a toast says that no info could be got.
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
            }
        }
    }

    /**
     * base -1 leaves the controls' background as it is; colorId is passed on, where -1 again means
     * derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int base, int colorId) {
        if (base != -1) {
            startColor = base;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(startColor);
        }

        applyThemeColors(colorId);
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, stores it under
     * REPEAT_MODE for getRepeatMode and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE intent starts
     * it; the file name matches the one loadPlaylist and the download-and-play reload use.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.action.SAVE", null,
                this, Audio323599_PlaylistManager.class);

        saveIntent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323599_playlist.json");
        Audio323599_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Builds a playlist from the name, modes and owner, hands it to the manager and asks it to
     * fill it from the four resource arrays and save the result; the reply comes back as
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323599_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio323599/playlist_805177_594165_323599";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist builtPlaylist = builder.build();
        Audio323599_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323599_track_files);
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323599_track_titles);
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323599_track_descriptions);
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323599_track_types);
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323599_playlist.json");
        intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the progress view in the refresh action, or records the request so onCreateOptionsMenu
     * can start it once the action exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The animation starts once the refresh action exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any pending request, so a later menu build does not
     * start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * A negative index is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then asks the service to play the adapter's row; without a
     * row or a service only the local index changes. The title view is dropped so the next
     * updateSeekBar takes the title from the service, and the player is bound if it is not yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent screenIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            screenIntent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", index);
            startService(screenIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(screenIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Found lazily, like the other labels.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Re-reads the seek bar and syncs it with the player: disabled with play shown when the
     * service is not on this playlist; otherwise max is the duration, progress and both time
     * labels are set, the title is fetched when the title view was dropped, and progressUpdater
     * starts while playing. Example: a duration of -1 shows 0:00 as total time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                updatePlayPauseButtons(false);
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionStr;

                if (position != -1) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionStr = UNKNOWN_TIME;
                }

                setCurrentTime(positionStr);

                String totalStr;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalStr = TimeFormat.format(duration);
                } else {
                    totalStr = UNKNOWN_TIME;
                }
                setTotalTime(totalStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1 * 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Seeks only for user drags while the player is on this playlist; the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String positionStr = TimeFormat.format(progress);

                        setCurrentTime(positionStr);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks storage, the playlist, the row and the track kind, then hands the item, the
     * playlist's audio folder and the sound type to SetRingtoneService. Unmounted storage, no
     * playlist, a missing row or a live stream shows a toast naming the problem, and a ringtone is
     * refused on a device without a phone.
     */
    private void setRingtone(int pos, int newRingtoneType) {
        String state = Environment.getExternalStorageState();
        AudioItem item;
        String folder;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                folder = playlist.audioFolder;

                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                } else {
                    item = null;
                }

                String errorMessage;

                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (!hasCellularPhone() && newRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_TYPE", newRingtoneType);

                        startService(intent);
                    } else {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(newRingtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(newRingtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name of a RingtoneManager type for messages; callers here pass only the ringtone,
     * notification and alarm types.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both are received without any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev594165.app805177.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The lower-cased activity type plus _event, which gives "audio_event".
     */
    private static String getEventPrefix() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeout) {
        Intent startIntent = new Intent("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.action.LOAD", null,
                this, Audio323599_PlaylistManager.class);

        startIntent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323599_playlist.json");
        startIntent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(startIntent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which; dismissing goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code for the write-settings screen, distinct from the group ids 1 to 3 used for the
     * storage permission request.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Context menu group of the pending sound request (1 ringtone, 2 notification, 3 alarm)
    private int permissionRequestCode = -1;
    /**
     * Row waiting for a sound to be set, -1 when no request is pending; both fields are cleared
     * when a request completes, is refused or is dismissed.
     */
    private int pendingTrackIndex = -1;

    /**
     * Records the request and asks the user; OK opens the system write-settings screen for this
     * package with the request code onActivityResult checks, while Cancel or dismissal forgets the
     * request.
     */
    private void requestWriteSettingsPermission(int id, int pos) {
        permissionRequestCode = id;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev594165.app805177"));
                        startActivityForResult(writeSettingsIntent,
                                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);

                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio323599.this.permissionRequestCode = -1;
                        Audio323599.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio323599.this.permissionRequestCode = -1;
                Audio323599.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * With storage permission granted the sound is set at once and the request forgotten.
     * Otherwise a rationale dialog or a direct request asks for it, with the group id as request
     * code so onRequestPermissionsResult knows the sound type.
     */
    private void requestSoundPermission(int id, int pos) {
        permissionRequestCode = id;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio323599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Audio323599.this.permissionRequestCode = -1;
                                        Audio323599.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio323599.this.permissionRequestCode = -1;
                                Audio323599.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else {
            switch (id) {
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the group id; a grant sets that sound for the stored row, a refusal does
     * nothing, and the stored request is cleared in each case.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int id, String permissions[], int[] grantResults) {
        switch (id) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the row menu: the item id is the row position and the group id the action
     * onContextItemSelected dispatches on. Track info needs a non-null item, the ringtone entry
     * also needs a phone, and the other sound and share entries follow their switches.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Offline copy and playback entries; onContextItemSelected checks which apply to the row.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
    }

    /**
     * Binds the player with a START intent unless a bind is made or pending, binds the cache
     * service, registers the three receivers once, then syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev594165.app805177.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service stays bound while the screen is started; onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev594165.app805177.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev594165.app805177.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connects this only disables the bar and shows play.
        updateSeekBar();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * For an expandable list, refreshes ads and asks the manager again by its last status:
     * EXPANDED rebuilds from resources, SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio323599_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable list unless a save is under way, cancels the cache sync, unbinds both
     * services, unregisters the receivers and forgets the views and the spinner request, undoing
     * what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio323599_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next lookups find the views again and ends progressUpdater at
        // its next run.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being kept over a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainedInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    private int lastRotation = -1;

    /**
     * Loads the content ad into the same layout as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Receives the result of a stream page lookup
    static class HtmlInfoCallback implements TrackInfoTask.Callback {
        /**
         * Weak so a finished page lookup does not keep a replaced activity alive.
         */
        WeakReference<Audio323599> reference;
        final AudioItem item;

        HtmlInfoCallback(Audio323599 parent, AudioItem item) {
            reference = new WeakReference<>(parent);
            this.item = item;
        }

        /**
         * A null result marks the page as bad so isNewHtml skips it next time; showTrackInfoDialog
         * then shows the basic dialog, since it treats null like an empty result.
         */
        public void onTrackInfoReady(SearchResult info) {
            Audio323599 activity = reference.get();

            if (activity != null) {
                if (info == null) {
                    activity.lastBadHtml = item.uri;
                }

                activity.showTrackInfoDialog(item, info);
            } // else activity has been recreated, ignore result
        }
    }
}
