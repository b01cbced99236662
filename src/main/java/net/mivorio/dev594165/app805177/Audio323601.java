package net.mivorio.dev594165.app805177;

import android.Manifest;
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
import android.text.format.DateUtils;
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

/**
 * Activity that shows one playlist in a RecyclerView above a mini player bar. It is the click
 * listener for the bar's buttons and, through the AudioListAdapter created in refreshList,
 * receives row taps (onTrackClick) and builds each row's context menu (onCreateTrackMenu).
 */
public class Audio323601 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
  /**
   * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
   * indeterminate progress dialog whose preparation starts the metadata lookup; id 2 shows the
   * collected trackInfo strings once showTrackInfo runs.
   */
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Context menu group ids. onCreateTrackMenu gives every entry the row index as its item id and
   * one of these as its group id, and onContextItemSelected switches on the group to pick the
   * action, so each value must stay distinct.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int MENU_GROUP_QUEUE = 12;
  private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_CANCEL = 18;
  private static final int MENU_GROUP_CLEAR = 19;

  /**
   * Starting value of the five menu flags below. This class never assigns those flags again, so
   * each keeps this value for the life of the activity.
   */
  private static boolean defaultEnabled = true;
  private LocalBroadcastManager localBroadcastManager;

  // Helper class for detecting type of parent Activity
  private static MivorioActivity.ParentReachability helper = new MivorioActivity.ParentReachability();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Stays -1 until onCreate reads Display.getRotation() from the default display.
   */
  private int rotation = -1;

  /**
   * Both colours start at the same fixed ARGB constant. applyThemeColors replaces activeColor only
   * when it is given a colour or the toolbar theme attribute resolves, then derives inactiveColor
   * from it, so with no toolbar theme and a -1 argument both keep this starting value.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Set only by onToolbarSwatchReady when the swatch colour is not -1, and then painted behind the
   * music controls.
   */
  private int toolbarColor;

  /**
   * serviceBinding is set before every bindService call so that onStart and playTrack do not bind
   * again while a connection is pending. onServiceConnected leaves it true, so it stays set until
   * onStop clears both flags and unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean ringtoneMenuEnabled = defaultEnabled;
  private boolean notificationMenuEnabled = defaultEnabled;
  private boolean alarmMenuEnabled = defaultEnabled;
  private boolean shareMenuEnabled = defaultEnabled;
  private boolean shareInMenu = defaultEnabled;

  /**
   * Toggled by the blink runnable on each tick; the time view is shown when it is true and hidden
   * when it is false.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that builds the activity, so runnables posted to it from track info
   * callbacks run on the UI thread, where dialogs may be shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Reference taken from the binder in audioConnection. onServiceDisconnected does not clear it,
   * only onDestroy does.
   */
  private AudioService audioService;
  private Playlist playlist;
  private CacheSyncTask cacheTask;
  private AudioCacheOperations cacheSession;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * needRefreshAction decides whether the options menu keeps the refresh item. progressWhenReady
   * records that showRefreshItem was called before the menu existed, so onCreateOptionsMenu can
   * show the spinner later. Both survive recreation through the saved instance state.
   */
  private boolean needRefreshAction;
  private boolean progressWhenReady;
  /**
   * The refresh item found in onCreateOptionsMenu, or null when that item was removed or the menu
   * does not exist yet; showRefreshItem and hideRefreshItem swap its action view.
   */
  private MenuItem refreshMenuItem;

  // Saved configuration-change (rotation) state
  boolean showingTrackInfo;
  /**
   * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Texts for the result dialog. onPrepareDialog hides the heading, line and body of any section
   * whose string is null or empty; the title falls back to the no-title string instead.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description dialog, saved across configuration changes and reset to 0
   * whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Track whose info is being looked up. It is saved as a parcelable, and a non-null value after
   * recreation makes onCreate treat the screen as fetching track info.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task. onDestroy and cancelling the progress dialog cancel it;
   * resetTrackInfo and showTrackInfo only drop the reference.
   */
  TrackInfoTask pendingTask;
  /**
   * Source URI compared by isNewBadHtml. A live stream whose uri equals this value skips the HTML
   * lookup and goes straight to showTrackInfo with an empty result. Declared volatile so that
   * writes from another thread are seen here; it is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Whether the tracks must be expanded by the playlist manager rather than built directly. It
   * gates saving in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Launch autoplay requests. autoPlayTrack holds an explicit index from the "AutoPlayTrack" extra
   * (-1 for none) and autoPlayPending asks for track 0. Whichever of refreshList and
   * onServiceConnected first has both a playlist and a service consumes and clears them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * Registered in onStart only while null and unregistered then nulled in onStop, so each is
   * registered at most once per started period.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Set when a configuration change retains the instance and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several branches
   * compare it with the no_track string to decide whether to blank the title, and it is restored
   * after recreation.
   */
  private String statusText;
  /**
   * -1 until onCreate resolves it through AppLabel. The share actions use it for the fallback text
   * when nothing better describes the track.
   */
  int labelId = -1;
  /**
   * Permission flow state: request code 1, 2 or 3 (ringtone, notification or alarm) and the row
   * index waiting for permission. Both are -1 when nothing is pending and are reset after every
   * outcome.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionValue = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private StreamType playerType = StreamType.STREAM;
  /**
   * One Toast reused by showToast, so quick repeated mode changes replace the text of the visible
   * toast instead of queueing new ones.
   */
  private Toast toast = null;

  /**
   * Connection to the player service. On connect it reconciles playlists and may start the launch
   * autoplay; binding goes through bindService in onStart or playTrack.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose serviceReference points at an
      // AudioService; any other binder fails this cast.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      // Attach the seek bar as soon as the service exists, because the bindSeekBar call in onStart
      // ran before the connection and left the bar disabled.
      bindSeekBar();
      // A service already paused when this screen connects starts the blinking time immediately,
      // since no Paused broadcast will arrive for it.
      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      // If the service already holds a playlist, reconcile it with ours
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes ours without starting, and its retry
        // count is reset so earlier failures do not carry over.
        if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        }
        else
        {
          // When the service already holds this same playlist, its instance replaces ours so the
          // adapter shows the index and state the service is advancing. A service holding a
          // different non-empty playlist is left with its own.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // An explicit track from the launch intent wins over the generic auto-play of track 0.
        // Both flags are cleared so a later rebind does not restart playback. Nothing plays while
        // playlist is still null. Autoplay never interrupts playback, as in refreshList.
        boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
        // In idle, && binds tighter than ||, so idle means stopped, or paused on a different
        // playlist. Example: the service is paused on this very playlist, so idle is false and
        // autoplay neither restarts nor replaces it, but both flags are still cleared.
        if (autoPlayTrack >= 0)
        {
          if (idle) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (idle) playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons follow the modes stored in preferences, falling back to the playlist or service only
      // when preferences are unavailable.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps pointing at the old object until the next
      // connection or onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Same ServiceBinder contract as the audio connection, here pointing at the
      // AudioCacheService.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      // The cache service gets its file names here, before CacheSyncTask is started to read cache
      // items.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preload("Audio323601_cache.dat");
      // Once connected, each row's cache state is brought in line with the files and the player.
      cacheTask = new CacheSyncTask();
      // The task reaches the playlist, both services and the list through this field. onStop
      // cancels it, and onPostExecute then skips the adapter refresh.
      cacheTask.audio = Audio323601.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Dropping the session with the binding means no cache work uses it after the service goes
      // away.
      cacheBound = false;
      cacheSession = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      // The blink tick does nothing until the time view has been looked up. stopBlinking sets the
      // view VISIBLE after stopping, so a stop during a hidden tick does not leave the time
      // invisible.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the bar and time once per tick and reposts itself after 1000 ms only while the service
   * reports playing, so pausing or stopping ends the loop. bindSeekBar starts it again.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
      {
        return;
      }
      if (seekBar == null)
      {
        return;
      }

      // getCurrentPosition returns -1 when there is no position; the bar then receives -1, which
      // ProgressBar clamps to 0, and the label shows 0:00.
      int pos = audioService.getCurrentPosition();
      if (pos != -1)
      {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormat.format(pos));
      }
      else
      {
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying())
      {
        seekBar.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Background pass that makes each row's cache flag and status agree with the files on disk and
   * with what the player is doing. It returns whether anything was written, and only then does
   * onPostExecute redraw the list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio323601 audio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist is read once from the activity; later reads go through this.audio.playlist
      // again.
      Playlist playlist = this.audio.playlist;
      boolean changed = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (playlist != null && audio.audioCacheService != null)
      {
        // Both network permissions are read once per run; with caching disabled, every cached flag
        // is treated as stale below.
        boolean cacheEnabled = NetworkChecker.canCache();
        boolean autoDownload = NetworkChecker.canDownload();

        // With the player service the pass also fixes playback statuses and starts queued
        // downloads; without it, only flags and files are reconciled.
        if (this.audio.audioService != null)
        {
          // True when the service is playing this screen's playlist; status changes for the
          // current row depend on it.
          boolean playlistIsLoaded = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());

          // Make sure the cache state of each track in the playlist matches the player and the cached files
          AudioItem current = (playlistIsLoaded ? this.audio.audioService.getCurrentItem() : AudioItem.empty());
          // When another playlist is loaded, current is AudioItem.empty(), and the rules below
          // also check playlistIsLoaded before giving any row a playback status.
          int size = this.audio.playlist.getTrackCount();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem trackItem = this.audio.playlist.getItem(i);
            // Null entries are skipped rather than ending the pass.
            if (trackItem == null)
            {
              continue;
            }
            String audioPath = trackItem.uri;
            boolean currentItem = trackItem.isSameAs(current);

            // Only tracks the cache service knows as downloaded have their flag and file compared.
            if (this.audio.audioCacheService.isDownloaded(audioPath))
            {
              CacheItem cacheItem = audio.audioCacheService.getItem(audioPath);
              // A flagged item whose file is missing, or whose flag stands while caching is
              // disabled, loses the flag, e.g. a cached track whose file was deleted outside the
              // app.
              if (cacheItem.isCached)
              {
                if (!(cacheEnabled && audio.cachedFileExists(cacheItem.fileName)))
                {
                  audio.audioCacheService.setItemFlag(audioPath, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
              {
                // A DOWNLOADED item without the flag gets the flag when its file exists and
                // caching is allowed; otherwise its status goes back to NONE. Both outcomes count
                // as a change.
                if (cacheEnabled && audio.cachedFileExists(cacheItem.fileName))
                {
                  audio.audioCacheService.setItemFlag(audioPath, true);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.NONE);
                }
                changed = true;
              }

              // The status comes from the CacheItem fetched before the writes above.
              CacheItem.CacheItemStatus cacheState = cacheItem.status;
              // Queued items start downloading only when downloads are allowed, the track is
              // cacheable and it is not a live stream. Starting a download does not set changed.
              if (autoDownload && cacheState == CacheItem.CacheItemStatus.QUEUED)
              {
                // Start downloading the queued item
                if (trackItem.isCacheable() && !trackItem.trackType.isLiveStream())
                {
                  audio.audioCacheService.download(trackItem.uri);
                }
              }
              else if ((cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING) && (!playlistIsLoaded || !currentItem))
              {
                // A row left marked PLAYING or STREAMING that is not the loaded current track
                // becomes STOPPED. Example: the service moved from row 2 to row 3, so row 2 still
                // says PLAYING and is reset here.
                audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.STOPPED);
                changed = true;
              }
            }

            // The current row of the loaded playlist takes its status from the player even when it
            // is not downloaded: STREAMING or PLAYING while playing, PAUSED while paused. A
            // stopped player leaves the status untouched.
            if (playlistIsLoaded && currentItem)
            {
              if (audio.audioService.isPlaying())
              {
                if (audio.audioService.isStreaming())
                {
                  audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.STREAMING);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.PLAYING);
                }
                changed = true;
              }
              else if (audio.audioService.isPaused())
              {
                // Paused is checked only when not playing, so each track gets a single status per
                // pass.
                audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player only the flag and file checks run; no status is changed and no
          // queued download is started.
          int size = this.audio.playlist.getTrackCount();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = this.audio.playlist.getItem(i);
            if (item == null)
            {
              continue;
            }
            String audioPath = item.uri;
            // Tracks the cache service does not list as downloaded are not touched.
            if (audio.audioCacheService.isDownloaded(audioPath))
            {
              CacheItem cacheItem = audio.audioCacheService.getItem(audioPath);
              // A flag that agrees with an existing file is skipped without counting as a change.
              if (cacheItem.isCached)
              {
                if (cacheEnabled && audio.cachedFileExists(cacheItem.fileName))
                {
                  continue;
                }
                audio.audioCacheService.setItemFlag(audioPath, false);
              }
              else
              {
                // Items neither flagged nor DOWNLOADED need no repair here.
                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  continue;
                }
                if (cacheEnabled && audio.cachedFileExists(cacheItem.fileName))
                {
                  audio.audioCacheService.setItemFlag(audioPath, true);
                }
                else
                {
                  audio.audioCacheService.setItemStatus(audioPath, CacheItem.CacheItemStatus.NONE);
                }
              }
              // Reached only after a flag or status write, so it counts exactly the rows repaired
              // in this branch.
              changed = true;
            }
          }
        }
      }

      // Boxed because the raw AsyncTask passes an Object to onPostExecute.
      return Boolean.valueOf(changed);
    }

    /**
     * Left empty, so a cancelled run never touches the adapter.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean updated = (Boolean)result;
      // The cancellation check covers a run cancelled by onStop after finishing its background
      // work. Unchanged runs skip the redraw.
      if (!isCancelled() && updated && audio.recyclerView != null)
      {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reacts to the player's local broadcasts. Every action is ignored unless the service is playing
   * this screen's playlist, so another screen's playback does not drive these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // The action is read first, but no branch runs for an inactive playlist.
      if (!isPlaylistActive())
      {
        return;
      }

      // State changes update the buttons, blinking and time, then redraw every row.
      if ("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.STATE");
        intent.getIntExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
        // Enum.valueOf needs the exact name of a PlaybackState constant; a null or unknown extra
        // throws from here.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Preparing shows the new title and the pause button, stops blinking and resets the
          // position to 0:00 before playback begins.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the bar, shows the play button and blanks the title unless it is
          // showing the no_track text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Example: the title reads the last track's name when playback stops, so it becomes
            // empty; a title already reading no_track is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          // Playing re-attaches the seek bar, which sets the duration and restarts the
          // once-a-second updater.
          case Playing:
            bindSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts the blinking time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Each row may show its own playback indicator, so the whole list is redrawn on every
        // state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      // Explicit seeks from the service move the bar and the label even when the updater loop is
      // not running.
      if ("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev594165.app805177.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }

      // The title follows the service's now-playing text with two adjustments.
      if ("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String status = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.NOW_PLAYING_TEXT");
        // A non-empty text that arrives while stopped is blanked unless the title currently reads
        // no_track.
        if (status != null && status.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            status = "";
          }
        }
        else
        {
          // A missing or empty text shows the no_track string.
          status = getString(R.string.no_track);
        }

        setTrackTitle(status);
        return;
      }

      // Track changes need no handling here; the state broadcasts for the new track update the UI.
      if ("net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED".equals(action))
      {
        return;
      }

      // Handle errors
      if ("net.mivorio.dev594165.app805177.broadcast.ERROR".equals(action))
      {
        // A non-null error message replaces the title; a null one leaves the title as it was.
        String msg = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "net.mivorio.dev594165.app805177.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies results from the playlist manager: swaps in a loaded or expanded playlist, starts an
   * expansion when no saved playlist could be loaded, and stops the refresh spinner when expansion
   * ends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds the old one, so swapping would not take over another screen's playlist. Computing
        // it after the assignment would compare with the new playlist instead.
        boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes come from preferences rather than from the loaded file, so the user's latest
        // choice overrides what was saved.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through a static holder that this call reads.
        Playlist newPlaylist = Audio323601_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The order matters: the service is synced first, then refreshList may start the launch
          // autoplay, the icons are redrawn and the playlist is saved.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          // The service is also handed the playlist here when it had none or the old one;
          // syncServicePlaylist may already have done so.
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          bindSeekBar();
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
        return;
      }

      // No usable saved playlist, so one is built from the resource arrays.
      if ("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }

      if ("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same swap as for a loaded playlist, except nothing is saved here because expandPlaylist
        // asks the manager to save after expanding.
        boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio323601_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        hideRefreshItem();

        return;
      }

      if ("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        return;
      }

      if ("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The failed stage arrives as the name of a PlaylistStatus constant; valueOf throws on an
        // unknown name.
        String stateName = intent.getStringExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS");
        if (stateName != null)
        {
          PlaylistStatus state = PlaylistStatus.valueOf(stateName);
          switch (state)
          {
            case ERROR_LOADING:
              break;
            // Only a failed expansion clears the spinner; loading and saving errors change nothing
            // on screen.
            case ERROR_EXPANDING:
              hideRefreshItem();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Names of the activities this screen may return to, read from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio323601_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Marks that the instance is being kept for recreation; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // A configuration change is in progress; the activity will be recreated momentarily.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Records the text first so it can be restored later even while the view is missing. The view is
   * looked up lazily and re-found after playTrack and onStop null it.
   */
  private void setTrackTitle(final String status)
  {
    statusText = status;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(status);
    }
  }

  /**
   * Same lazy lookup as setTrackTitle; calls made before the controls exist are dropped.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony for the ringtone type. It then hands the track, the playlist's audio folder and the
   * type to SetRingtoneService, whose result arrives as local broadcasts.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    // Every failure path shows a long toast naming the reason instead of throwing.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (track != null)
        {
          // Live streams have no fixed file to use as a sound, so they are refused for every type.
          if (track.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are still allowed on
          // devices without it.
          if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display label for the toasts.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int resourceId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      default:
        // Any value other than the three handled types throws, so callers must pass one of them.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }

  /**
   * Sets the playlist cursor, then starts the play action with TRACK_INDEX and binds if needed.
   * Without an adapter or a service only the cursor moves.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      // The cursor moves even when the service is missing, so the list shows the choice.
      playlist.setCurrentIndex(index);
    }
    // The track is read through the adapter, which holds the same playlist since refreshList; the
    // adapter is null until refreshList first runs.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem track = adapter != null ? adapter.getItem(index) : null;

    // Handing the playlist over first means the index in the intent refers to this playlist, even
    // when the service was playing another one.
    if (track != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoStart(false);
      // The action string and the class both come from the bound service, so the intent reaches
      // the same service that is bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces setTrackTitle to look the view up again on its next call.
      trackTitleView = null;
      // Binding with the same intent covers a service that was started but not yet bound, such as
      // when playback begins before onServiceConnected.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        bindSeekBar();
      }
    }
  }

  /**
   * Handles the mini player buttons and the shuffle and repeat indicators.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    // Play pushes this screen's playlist to the service every time, so pressing it takes over from
    // another playlist, starting at the current index or 0 without a playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist it moves to the previous track itself; otherwise only
      // the local cursor moves and the list is redrawn, and nothing starts playing.
      if (isPlaylistActive())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next)
    {
      // Same split as previous: the service advances when active, otherwise the local cursor moves
      // with MANUAL as the reason.
      if (isPlaylistActive())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Two-state toggle between SEQUENTIAL and SHUFFLE, confirmed by a toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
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
          break;
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and this
   * playlist is the service's; example: another screen's playlist is playing, so play is shown
   * here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean active = (playing && isPlaylistActive());

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (active)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (active)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and uses
   * the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null)
    {
      return;
    }
    int color;
    switch (shuffleMode)
    {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon, ONE_TRACK uses the repeat-one icon, and the
   * tint tells active from inactive.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view == null)
    {
      return;
    }
    int color;
    switch (repeatMode)
    {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Both icons are redrawn from the stored modes.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Blinking can start before the time view is known; the tick itself skips a missing view.
   */
  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  /**
   * Stopping needs the time view so it can be made VISIBLE again, as the last tick may have hidden
   * it.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up if needed, sets it to 0 and sets the label to 0:00.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Sets activeColor and inactiveColor and tints the controls. -1 derives the active colour as the
   * contrast of the toolbar theme's primary colour; any other value is used as given.
   */
  private void applyThemeColors(int color)
  {
    // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
      }
    }
    else
    {
      activeColor = color;
    }
    // Without a toolbar theme both colours are the same, so the shuffle and repeat icons look the
    // same whether active or not.
    inactiveColor = activeColor;

    // With a toolbar theme the inactive colour is derived from the theme's primary colour and the
    // active colour.
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), activeColor);
    }
    // Transport buttons, title and times use the active colour; the shuffle and repeat icons start
    // inactive until updateModeIndicators re-tints them by mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null)
    {
      titleTextView.setTextColor(activeColor);
    }
    titleTextView = (TextView)findViewById(R.id.time_current);
    if (titleTextView != null)
    {
      titleTextView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    titleTextView = (TextView)findViewById(R.id.time_total);
    if (titleTextView != null)
    {
      titleTextView.setTextColor(activeColor);
    }
  }

  /**
   * Sets up the controls and list, restores saved state, reads the launch intent, then either asks
   * the playlist manager for the playlist or builds it directly.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio323601_activity_title);

    // The mini player controls come from a ViewStub that is inflated once here.
    ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID makes the inflated controls keep the id from their own layout.
      // onToolbarSwatchReady later looks them up by R.id.music_controls.
      controlStub.setInflatedId(View.NO_ID);
      View stubView = controlStub.inflate();
      if (stubView == null)
      {
        controlStub.setVisibility(View.GONE);
      }
    }

    // All six control buttons report to onClick, which tells them apart by view id.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // Configure the RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Rows are laid out by a vertical LinearLayoutManager kept in layoutManager, which
    // savePlaylistState and refreshList use for the scroll position.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The label id is resolved only once, while it is still -1.
    if (labelId == -1)
    {
      labelId = AppLabel.getLabelId(this);
    }

    boolean gettingTrackInfo;
    // gettingTrackInfo is true when the result dialog was showing or a lookup item was saved; it
    // lowers the sync interval below.
    if (savedInstanceState != null)
    {
      // Each key must match its spelling in onSaveInstanceState, including "LastBad7Html".
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved lookup item also counts as getting track info.
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A restored title is shown at once, before any broadcast arrives.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }

    boolean fromNotification = false;
    // AutoPlayTrack defaults to -1, meaning no explicit track.
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // The generic autoplay of track 0 is requested only on a fresh launch that did not come from
    // the notification. Example: after a rotation savedInstanceState is non-null, so nothing
    // restarts.
    autoPlayPending = (savedInstanceState == null && !fromNotification);

    // While the manager is loading or expanding, its broadcast will deliver the playlist, so no
    // new request is sent.
    if (!Audio323601_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is judged from the track type and file resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio323601_track_types, R.array.Audio323601_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // The maximum age is normally DateUtils.DAY_IN_MILLIS, 86,400,000 ms, and 0 when track
        // info was showing or being fetched.
        long interval = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
        loadPlaylist(interval);
      }
      else
      {
        // A playlist that cannot be expanded is built directly from the resource arrays, so no
        // playlist manager load or refresh action is needed.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same name is given to the shell playlist in expandPlaylist.
        builder.name = "Audio323601/playlist_805177_594165_323601";
        builder = builder.addTracks(this,
          R.array.Audio323601_track_files,
          R.array.Audio323601_track_titles,
          R.array.Audio323601_track_descriptions,
          R.array.Audio323601_track_types);
        builder.source = Playlist.Source.AUTOMATIC;
        // The built playlist starts with the modes stored in preferences.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The playlist exists before refreshList creates the adapter, and refreshList may start
        // the launch autoplay.
        this.playlist = builder.build();
        refreshList();
        // Saved, so a finished "Download and play" can load it from the playlist file.
        savePlaylist();
      }
    }
    else
    {
      // On a fresh launch the flags are recomputed; after recreation the saved values are kept.
      if (savedInstanceState == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio323601_track_types, R.array.Audio323601_track_files);
        needRefreshAction = playlistExpandable = expandable;
      }
      // An expansion in progress shows the spinner, deferred by progressWhenReady until the menu
      // exists.
      if (Audio323601_PlaylistManager.isExpanding(this))
      {
        showRefreshItem();
      }
    }
    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Keep track of the current rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      // Stays -1 when no display is returned.
      rotation = display.getRotation();
    }

    // Colours come from the theme until onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);
  }

  /**
   * Binds both services, registers the three receivers and attaches the seek bar; onStop undoes
   * each step.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // The stream type preference is re-read at every start.
    playerType = PodcastPreferences.getStreamType(this);
    // The guard keeps a second bind from being issued while one is pending or established.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // This intent only binds; bindService does not deliver its action to onStartCommand.
      Intent intent = new Intent("net.mivorio.dev594165.app805177.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started. onStop unbinds it.
    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Registers for the five player actions that AudioServiceReceiver handles.
    if (audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev594165.app805177.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // The service is often not connected yet here, so the bar is disabled until onServiceConnected
    // binds it again.
    bindSeekBar();
  }

  /**
   * True only when the service holds a playlist that isSamePlaylist reports as this screen's; this
   * gates broadcasts, controls and seeking.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Below Android M no runtime check exists for writing system settings, so it is treated as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE disables the ringtone
   * option.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The same listener serves both buttons; the handlers tell them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the request and index, then asks whether to open the system screen for changing
   * settings; onActivityResult continues from there.
   */
  private void requestSettingsPermission(final int settingType, int listIndex)
  {
    pendingPermissionRequest = settingType;
    pendingPermissionValue = listIndex;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              // Send the user to the "change system settings" permission screen
              Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              settingsIntent.setData(Uri.parse("package:net.mivorio.dev594165.app805177"));
              // Request code 50 is how onActivityResult recognises the return from this screen.
              startActivityForResult(settingsIntent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Declining or cancelling clears the pending request so a later result has nothing
              // to resume.
              pendingPermissionRequest = -1;
              pendingPermissionValue = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionRequest = -1;
          pendingPermissionValue = -1;
        }
      }
    );
  }

  /**
   * When storage writing is already granted the sound is set at once. Otherwise permission is
   * requested, after an explanation dialog when the platform asks for one, and
   * onRequestPermissionsResult finishes the job.
   */
  private void requestWritePermission(final int requestCode, int listIndex)
  {
    pendingPermissionRequest = requestCode;
    pendingPermissionValue = listIndex;
    // Codes 1, 2 and 3 map to ringtone, notification and alarm, in the switch below and in
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored request code, which still equals requestCode unless another
                  // request started meanwhile.
                  ActivityCompat.requestPermissions(Audio323601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionValue = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionRequest = -1;
              pendingPermissionValue = -1;
            }
          }
        );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The request is complete, so nothing is left pending.
      pendingPermissionRequest = -1;
      pendingPermissionValue = -1;
    }
  }

  /**
   * Resumes the settings permission flow when the user returns from the system screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      // Returning does not mean permission was given, so it is checked again before going on to
      // the storage step with the saved values.
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 && pendingPermissionValue != -1)
        {
          requestWritePermission(pendingPermissionRequest, pendingPermissionValue);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The index comes from pendingPermissionValue because the result carries only the request code.
   * An empty grantResults array, from a cancelled request, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Handle a permission grant response
    switch (requestCode)
    {
      case 1:
      {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // Cleared after any outcome, including unrelated request codes passed to super.
    pendingPermissionRequest = -1;
    pendingPermissionValue = -1;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving in onPause keeps the scroll position and player state even when the process is later
    // killed.
    savePlaylistState();
    retainingConfig = false;
  }

  /**
   * Writes the first fully visible row, the playlist state name and the current index to this
   * activity's preferences; refreshList scrolls back to "listIndex".
   */
  private void savePlaylistState()
  {
    if (layoutManager == null)
    {
      return;
    }
    // -1 means no row is fully visible, stored as 0.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1)
    {
      position = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously before onPause returns.
        editor.commit();
      }
    }
  }

  /**
   * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
   * consumes the launch autoplay once both playlist and service exist.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter receives this activity as its click and menu listener.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323601));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the row saved by savePlaylistState; 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
    // Without the service the autoplay flags stay set, and onServiceConnected consumes them later.
    if (playlist != null && audioService != null)
    {
      // An explicit track overrides the generic request. It plays only when the service is
      // stopped, or paused on another playlist, and the index is cleared either way.
      if (autoPlayTrack >= 0)
      {
        boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !active)
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no request the method returns before touching autoPlayPending.
        if (!autoPlayPending)
        {
          return;
        }
        boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !active)
        {
          playTrack(0);
        }
      }
      // Reached only after one of the requests was handled, so neither fires twice.
      autoPlayPending = false;
    }
  }

  // Brings the service's playlist in line with a newly loaded one
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands a newly loaded playlist to the service, first carrying over the service's current
    // track and state when the service holds the same playlist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Called before comparing the two playlists.
        Playlist.beginSync();
        // When the service's playlist matches this screen's, only the state below is copied before
        // the hand-over.
        if (!servicePlaylist.matches(playlist))
        {
          // A service playing an unrelated playlist keeps it, and the method returns without
          // handing anything over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's own index is trusted when it still points at the item the service
          // reports as current.
          int index = servicePlaylist.getCurrentIndex();
          // Otherwise the item is searched for in the new playlist by item, then by uri. Example:
          // the service's index is -1 but its current uri is at position 5 of the new list, so the
          // new cursor becomes 5.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              index = newPlaylist.indexOfItem(serviceItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index not found (-1) leaves the new playlist's cursor unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so the list shows what is actually
        // happening.
        newPlaylist.state = audioService.getState();
      }

      // Reached when the service had no playlist, the playlists matched, or the same playlist was
      // re-indexed.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Asks the manager to write the current playlist to "Audio323601_playlist.json".
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.action.SAVE", null, this, Audio323601_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323601_playlist.json");
    // The static holder must be set before the start intent, because the manager reads the
    // playlist from it.
    Audio323601_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shared preference file holding the shuffle and repeat modes, separate from the getPreferences
   * file that holds the scroll position.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("net.mivorio.dev594165.app805177.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored shuffle mode, SEQUENTIAL when none is stored.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      // valueOf throws if the stored string is not a ShuffleMode constant name.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // The playlist and service fallbacks are reached only when preferences could not be opened.
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Applies the mode to this screen's playlist and to the service's, redraws the icon, stores the
   * mode and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMsg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    // The service's playlist may be the same object as ours or a different one.
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null)
    {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // It is reshuffled only when its order differs from ours, so a shared instance is not
        // shuffled twice.
        if (playlist == null || !p.hasSameOrder(playlist))
        {
          p.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The stored mode is what getShuffleMode returns next time, including in a new session.
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (statusMsg != null && statusMsg.length() > 0)
    {
      showToast(statusMsg);
    }
  }

  /**
   * Mirrors getShuffleMode: stored value first, OFF when none is stored, and valueOf throws on an
   * unknown name.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg)
  {
    // The service receives the mode through its setter, while this screen's playlist gets the
    // field directly.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (statusMsg != null && statusMsg.length() > 0)
    {
      showToast(statusMsg);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the track info dialog, lookup and menu state under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    // Stored even when null, so a recreated activity restores exactly the current value.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is taken only while the result dialog is showing; otherwise the last
    // value is kept.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Removes the spinner action view and cancels any spinner still waiting for the menu.
   */
  private void hideRefreshItem()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  /**
   * Shows the spinner now, or defers it with progressWhenReady when the menu is not built yet.
   */
  private void showRefreshItem()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else
    {
      // Shown once the options menu has been created
      progressWhenReady = true;
    }
  }

  /**
   * Asks the manager to load the saved playlist file, with the given maximum age in milliseconds.
   * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long minSyncInterval)
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.action.LOAD", null, this, Audio323601_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323601_playlist.json");
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS", minSyncInterval);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
   * EXPANDED or an expansion error later stops the spinner.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323601_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio323601/playlist_805177_594165_323601";
    builder.source = Playlist.Source.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    // The shell playlist carries only name, source, modes and owner class; the manager fills in
    // the tracks from the resource ids below.
    Audio323601_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323601_track_files);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323601_track_titles);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323601_track_descriptions);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323601_track_types);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323601_playlist.json");
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Pins the share item as an action with its icon when shareInMenu is set and removes it
   * otherwise. The refresh item is kept only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the refresh item is known.
      if (progressWhenReady)
      {
        showRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Each time the menu opens, the submenus are checked from the stored modes, so changes made with
   * the indicator buttons show up.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            itemId = R.id.repeat_mode_all;
            break;
          }
          default:
            break;
        }

        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null)
        {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds "title (album, artist, year)" with empty parts left out, appends the uri for remote
   * items, falls back to the uri when there is no title, and wraps the result in the listening_to
   * string.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Example: title "A", no album, artist "B", year "Y" gives "A (B, Y)"; with no album,
        // artist or year the brackets are left out.
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
            {
              title += ", " + artist;
            }
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
          title += ")";
        }

        // Shoutcast streams get their URL appended
        if (item.isRemote())
        {
          // A separating space is added only when text precedes the uri.
          if (title.length() > 0)
          {
            title += " ";
          }
          title += item.uri;
        }

        description = title;
      }
      else
      {
        // Without a title the uri alone is described; a null item or empty uri gives an empty
        // description inside the template.
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Items that leave handled false also reach super.onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      // This item always shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the scroll position first, then rebuilds the playlist from the resource
      // arrays.
      case R.id.refresh:
      {
        savePlaylistState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // The repeat menu items are handled only when a playlist exists.
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      }
      // Shares what is playing: the service's now-playing text and, for remote items, the uri;
      // otherwise the description of this playlist's current item; otherwise the app label.
      case R.id.share:
      {
        String message = "";
        // The service's text is used only while it has a track loaded and the text is not the
        // no_track string.
        if (audioService != null && audioService.isTrackLoaded())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            message = getString(R.string.listening_to, title);
          }
          // A remote current item has its uri appended, even when there was no title text.
          AudioItem item2 = audioService.getCurrentItem();
          boolean isShoutcast = item2 != null && item2.isRemote();
          if (isShoutcast)
          {
            if (message.length() > 0)
            {
              message += " ";
            }
            message += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Used only when the service has no track loaded and this playlist has a current index.
          message = describeItem(playlist.getCurrentItem());
        }
        // An empty message falls back to listening to the app label.
        if (message.length() == 0)
        {
          message = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      // handled stays false, so after the mode is applied super.onOptionsItemSelected also
      // receives the item.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent2);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the context menu for one row. Each entry's item id is the row index and its group id
   * names the action, which is how onContextItemSelected finds both.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int index)
  {
    if (playlist == null || !playlist.isValidIndex(index))
    {
      return;
    }
    AudioItem item = playlist.getItem(index);
    // Track info is offered only when the row has an item, whose title then heads the menu.
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Ringtone is offered only on devices with telephony, matching the check in setRingtone.
    if (ringtoneMenuEnabled && isPhoneCapable())
    {
      menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled)
    {
      menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled)
    {
      menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled)
    {
      menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }
    // The cache items are offered for every row. Their handlers check what applies to the track.
    menu.add(MENU_GROUP_CACHE_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
    menu.add(MENU_GROUP_QUEUE, index, 0, R.string.audio_context_menu_download);
    menu.add(MENU_GROUP_STOP_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
    menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
    menu.add(MENU_GROUP_RESUME, index, 0, R.string.audio_context_menu_resume);
    menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
    menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
    menu.add(MENU_GROUP_CANCEL, index, 0, R.string.audio_context_menu_restart);
    menu.add(MENU_GROUP_CLEAR, index, 0, R.string.audio_context_menu_delete_cached);
  }

  /**
   * Dispatches a context action. The row index is the item id; -1 goes straight to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    // Every handled group returns true, even when its checks fail and nothing happens.
    switch (item.getGroupId())
    {
      case MENU_GROUP_INFO:
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null)
          {
            item2.trackType.isLiveStream();
            // Storing the item before showDialog matters, because preparing dialog 3 reads
            // pendingItem to start the lookup.
            pendingItem = item2;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        return true;
      }
      case MENU_GROUP_RINGTONE:
      {
        if (ringtoneMenuEnabled)
        {
          // Code 1 means TYPE_RINGTONE. When settings cannot be written, the system settings
          // screen is asked for first, then storage permission.
          if (canWriteSettings())
          {
            requestWritePermission(1, index);
          }
          else
          {
            requestSettingsPermission(1, index);
          }
        }
        return true;
      }
      case MENU_GROUP_NOTIFICATION:
      {
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            requestWritePermission(2, index);
          }
          else
          {
            requestSettingsPermission(2, index);
          }
        }
        return true;
      }
      case MENU_GROUP_ALARM:
      {
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            requestWritePermission(3, index);
          }
          else
          {
            requestSettingsPermission(3, index);
          }
        }
        return true;
      }
      case MENU_GROUP_SHARE:
      {
        if (shareMenuEnabled)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem trackInfo = playlist.getItem(index);
            if (trackInfo != null)
            {
              String message = describeItem(trackInfo);
              // The message is built only for a non-null track; a missing playlist or item shows a
              // toast and sends nothing.
              if (message.length() == 0)
              {
                message = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null)
          {
            startActivity(sendIntent);
          }
        }
        return true;
      }
      // Queues a download whose completion starts playback: a PLAY intent for AudioService is
      // wrapped in a PendingIntent and given to the cache service to fire later.
      case MENU_GROUP_CACHE_AND_PLAY:
      {
        if (playlist != null)
        {
          AudioItem trackInfo = playlist.getItem(index);
          // Only cacheable tracks that are not live streams can be downloaded; other rows do
          // nothing.
          if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.trackType.isLiveStream())
          {
            // Each PendingIntent gets its own request code from NotificationIds. PendingIntents that
            // differ only in extras would otherwise be matched and reuse one another's extras.
            int actionId = NotificationIds.nextId();
            // The play intent names its playlist by id and carries the manager's action prefix, so
            // the service can find the playlist later.
            Playlist activePlaylist = playlist;
            String title = trackInfo.title;

            Intent playIntent = new Intent("net.mivorio.dev594165.app805177.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", index);
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);
            if (activePlaylist != null)
            {
              playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_ID", activePlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_MANAGER_PREFIX", Audio323601_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TITLE", title);
            }
            // Lets the service reload the playlist if needed
            Intent loadIntent = Audio323601_PlaylistManager.createLoadIntent(this, "Audio323601_playlist.json");
            // The load intent gets a request code of its own, separate from the play intent.
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

            // Flags 0 creates the PendingIntent or reuses a matching one.
            PendingIntent autoPlayIntent = PendingIntent.getService(this, actionId, playIntent, 0);
            if (autoPlayIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service is called directly; otherwise the same download with autoplay
            // is sent as a start intent.
            if (audioCacheService != null)
            {
              audioCacheService.download(trackInfo.uri, false, true, autoPlayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackInfo.uri);
              downloadIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }
            eventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      }
      // Queues the download without autoplay, through the bound service or a start intent.
      case MENU_GROUP_QUEUE:
      {
        if (playlist != null)
        {
          AudioItem trackInfo = playlist.getItem(index);
          if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.trackType.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(trackInfo.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackInfo.uri);
              downloadIntent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      }
      // Cancelling needs the bound cache service; without it nothing is sent.
      case MENU_GROUP_STOP_DOWNLOAD:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem trackInfo = playlist.getItem(index);
          if (trackInfo != null)
          {
            audioCacheService.cancelDownload(trackInfo.uri);
          }
        }
        return true;
      }
      // Play and resume both go through playTrack, which starts the row from the service's play
      // action.
      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME:
      {
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        return true;
      }
      case MENU_GROUP_PAUSE:
      {
        // Pause acts only when the row is the current track of the playlist the service is
        // playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent pausePlayback = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pausePlayback);
        }
        return true;
      }
      case MENU_GROUP_STOP:
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopPlayback);
        }
        return true;
      }
      // Restarts a track: the current track of the active playlist is sought to 0 and its cache
      // value reset to 0, any other row only has its cache value reset.
      case MENU_GROUP_CANCEL:
      {
        if (audioService != null && playlist != null)
        {
          boolean stopped = false;
          boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
          // Seeking needs the active playlist and the current row; otherwise only the cache value
          // can be reset.
          if (active && playlist.isCurrentIndex(index))
          {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setCacheValue(playlist.getItemUri(index), 0);
            }
            stopped = true;
          }
          else if (audioCacheService != null)
          {
            // Without the cache service a non-current row cannot be reset, and the list is not
            // redrawn.
            audioCacheService.setCacheValue(playlist.getItemUri(index), 0);
            stopped = true;
          }
          // The list is redrawn only after something changed.
          if (stopped)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // Deletes the cached copy through the bound service, or with a DELETE start intent when it
      // is not bound.
      case MENU_GROUP_CLEAR:
      {
        if (playlist != null)
        {
          AudioItem trackInfo = playlist.getItem(index);
          if (trackInfo != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCached(trackInfo.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", trackInfo.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * A row tap plays that row.
   */
  @Override
  public final void onTrackClick(int index)
  {
    // Negative indices, such as -1 for a row without a position, are ignored.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Looks the seek bar up again on every call, because onStop drops it. It enables the bar only
   * for the active playlist, then fills max, position, times and title and installs the drag
   * listener.
   */
  private void bindSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // For another playlist, or no service, the bar is disabled and the play button shown.
      if (audioService == null || !isPlaylistActive())
      {
        seekBar.setEnabled(false);
        updatePlayPauseButtons(false);
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          // Max is the duration in the same units getCurrentPosition reports, so progress and max
          // line up.
          seekBar.setMax(audioService.getDuration());
          // The title is filled from the service only when the view was not already cached.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // -1 from the service shows as 0 and 0:00.
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // A -1 duration shows as 0:00.
          int dur = audioService.getDuration();
          setTotalTimeText(dur != -1 ? TimeFormat.format(dur) : "0:00");
          // The updater is started only while playing; pausing stops its reposting.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Each call installs a new listener that replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // A drag seeks only while this playlist is still the service's; otherwise only the
              // label follows the thumb.
              if (isPlaylistActive())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar)
          {
          }
        });

        // Buttons follow the service's real playing state once the bar is bound.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Saves, cancels the cache pass, unbinds both services, unregisters the receivers and drops
   * cached views, undoing onStart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved only while the manager is not already saving or expanding.
    if (playlistExpandable && !Audio323601_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    // Cancelling here stops the background pass from touching the list after the screen stops.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a pending bind, since bindService registered the connection before
    // onServiceConnected ran.
    if (serviceBound || serviceBinding)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * Cancels any lookup and drops the service reference; the saved instance state still holds
   * pendingItem for a recreated activity.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    // Cleared here only after onSaveInstanceState has run for a recreation.
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Receives the toolbar colours once available; -1 for the bar colour leaves the background
   * alone.
   */
  @Override
  protected void onToolbarSwatchReady(int actionBarColor, int textColor)
  {
    // The controls are found by R.id.music_controls because onCreate kept the id of the inflated
    // layout.
    if (actionBarColor != -1)
    {
      toolbarColor = actionBarColor;
      LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlLayout != null)
      {
        // Colors the mini player bar
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }
    // A -1 text colour makes applyThemeColors derive the colour from the toolbar theme instead.
    applyThemeColors(textColor);
  }

  /**
   * Coming back to a stopped screen, an expandable playlist is refreshed according to the
   * manager's last recorded status.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refreshAds();
      // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
      // leaves the playlist as it is.
      PlaylistStatus status = Audio323601_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Builds the two managed dialogs; the default case leaves other ids to super.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_SHOW_TRACK_INFO:
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
              // the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      case DIALOG_GET_TRACK_INFO:
        // Indeterminate because the lookup reports no progress.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the lookup only while a task exists, then removes the dialog so the
            // next showDialog(3) creates a new one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * For dialog 2, fills each section from the trackInfo strings; for dialog 3, starts the lookup
   * for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_TRACK_INFO)
    {
      // Only filled while showingTrackInfo is set, which showTrackInfo does before calling
      // showDialog.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty or null title shows the no-title string.
          String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          textView.setText(text);
        }

        {
          // Artist, album, year, stream stats and description each have a heading, a line and a
          // body, hidden together when the text is null or empty.
          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          TextView bodyView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (bodyView != null)
            {
              bodyView.setText(trackInfoArtist);
              bodyView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (bodyView != null)
            {
              bodyView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headerView = trackInfoView.findViewById(R.id.album_heading);
          View lineView = trackInfoView.findViewById(R.id.album_line);
          TextView bodyView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (bodyView != null)
            {
              bodyView.setText(trackInfoAlbum);
              bodyView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (bodyView != null)
            {
              bodyView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headerView = trackInfoView.findViewById(R.id.year_heading);
          View lineView = trackInfoView.findViewById(R.id.year_line);
          TextView bodyView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (bodyView != null)
            {
              bodyView.setText(trackInfoYear);
              bodyView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (bodyView != null)
            {
              bodyView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView bodyView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (bodyView != null)
            {
              bodyView.setText(trackInfoShoutcast);
              bodyView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (bodyView != null)
            {
              bodyView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headerView = trackInfoView.findViewById(R.id.description_heading);
          View lineView = trackInfoView.findViewById(R.id.description_line);
          TextView bodyView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (bodyView != null)
            {
              bodyView.setText(trackInfoDescription);
              bodyView.setVisibility(View.VISIBLE);
              // The scroll is restored in a posted runnable so it runs after the text has been
              // laid out; scrolling earlier would be clamped to the old height.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Restore the scroll position saved across configuration changes
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (bodyView != null)
            {
              bodyView.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == DIALOG_GET_TRACK_INFO)
    {
      // Starts the lookup for the saved item; without one, an error task is posted instead.
      AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams use the HTML lookup, unless their uri equals lastBadHtml, in which case
        // basic info is shown at once.
        if (item.trackType.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            pendingItem = item;
            TrackNameCallback metadataCallback = new TrackNameCallback(this, item);
            HtmlTrackInfoTask shoutcastTask = new HtmlTrackInfoTask(metadataCallback);
            pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          // The empty result makes fillShoutcastInfo show only the item's title and description.
          showTrackInfo(item, SearchResult.empty());
          return;
        }

        // Files and remote tracks share one callback type; the source decides which task reads the
        // metadata.
        pendingItem = item;
        Audio323601TrackInfoCallback infoCallback = new Audio323601TrackInfoCallback(this, item);
        // Assets are opened through an AssetFileDescriptor, with the playlist's audio folder as
        // prefix.
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
          pendingTask = assetTask;
          try
          {
            String path = item.uri;
            String folder = playlist.audioFolder;
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the lookup is dropped and the basic track info is
            // shown in a posted task instead.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new ShowTrackDialogTask(this, item));
            }
          }
          return;
        }

        // Any other track has its metadata read from its uri.
        StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(infoCallback);
        pendingTask = metadataTask;
        metadataTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to look up, so the progress dialog is removed and a
      // toast says that no info could be got.
      // This is posted so it runs after onPrepareDialog returns.
      if (handler != null)
      {
        // Posted so the dialog is removed after onPrepareDialog returns rather than during it.
        handler.post(new TrackInfoErrorTask(this));
      }
    }
  }

  /**
   * Fills the trackInfo strings for the result dialog from an item and an optional stream result;
   * artist, album and year are always cleared.
   */
  private void fillShoutcastInfo(AudioItem item, SearchResult info)
  {
    String listenerStats;
    // Identity comparison: a lookup with no result must return the SearchResult.empty() instance to
    // reach the else branch.
    if (info != null && info != SearchResult.empty())
    {
      // Lines are joined with the platform line separator.
      String newLine = System.getProperty("line.separator");
      // With a song title the dialog title becomes the track title, a blank line and the song;
      // with an empty song title only the track title.
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
      // Five lines: online or offline (status 0 gives offline), current and unique listeners,
      // peak, maximum and bitrate.
      listenerStats = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      // Without a result there are no stats, so the stats section is hidden.
      trackInfoTitle = item.title;
      listenerStats = "";
    }
    trackInfoShoutcast = listenerStats;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description always comes from the item itself.
    trackInfoDescription = item.description;
  }

  // The lookup is over: nothing is left pending, so a recreation does not restart it.
  void resetTrackInfo()
  {
    pendingTask = null;
    pendingItem = null;
  }

  // onPrepareDialog fills dialog 2's view from the trackInfo strings. Removing the dialog makes the
  // next showDialog(2) build it afresh.
  void fillTrackInfoFields()
  {
    removeDialog(DIALOG_SHOW_TRACK_INFO);
  }

  // New info always starts scrolled to the top.
  void prepareTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Swaps the progress dialog for the result dialog. It may be called from a callback, so the
   * dialog work is posted to the UI thread.
   */
  void showTrackInfo(final AudioItem item, final SearchResult info)
  {
    // Pending state is cleared at once, so a recreation in the meantime does not start the lookup
    // again.
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      // The posted steps run in order: remove the progress dialog, fill the fields, reset the
      // scroll, set the flag, then show.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);
          fillShoutcastInfo(item, info);
          trackInfoScrollY = 0;
          // The flag must be set before showDialog, because onPrepareDialog fills the view only
          // while it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri different from lastBadHtml; a null uri returns false, so no HTML
   * lookup is started for it.
   */
  private boolean isNewBadHtml(String sourceUrl)
  {
    return (sourceUrl != null && !sourceUrl.equals(lastBadHtml));
  }

  /**
   * False without the cache service or with a null or empty name; otherwise the service's path for
   * the name is checked on disk.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Posted when an asset cannot be opened, so the basic info is shown from the handler after
   * onPrepareDialog returns.
   */
  static final class ShowTrackDialogTask implements Runnable
  {
    private final Audio323601 audio;
    private final AudioItem item;

    ShowTrackDialogTask(Audio323601 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run()
    {
      audio.showTrackInfo(item, SearchResult.empty());
    }
  }

  /**
   * Builds the lowercase event name "audio_event".
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Ignores null or empty messages; otherwise reuses the single toast and shows it.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The toast is created once on first use with empty text, and the message is set before each
      // show.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

}
