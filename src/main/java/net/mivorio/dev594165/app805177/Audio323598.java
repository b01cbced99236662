/*
 * Shows a list of audio tracks taken from a playlist and drives playback through a bound
 * AudioService, while a playlist manager service loads, expands and saves that playlist and a
 * bound AudioCacheService handles offline copies. onCreate either builds the playlist straight
 * from resource arrays or asks the manager for it; PlaylistManagerReceiver then installs the reply
 * in the playlist field and hands it to the player when the player holds this same playlist or
 * none. onStart binds both services and registers three local receivers, and onStop undoes each of
 * these steps. Playback broadcasts keep the seek bar, play and pause buttons and title in step.
 * Context menu group ids select ringtone, share, cache, playback and track info actions. Shuffle
 * and repeat modes persist in shared preferences.
 */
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

public class Audio323598 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
    AudioListAdapter.TrackMenuListener
{
  /**
   * Set to -1 until onCreate fills it from AppLabel.getLabelId; the share actions use it to name
   * the app when no track text is available.
   */
  int shareSourceId = -1;
  /**
   * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it,
   * onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0 for each
   * new track.
   */
  int trackInfoScrollY;
  /**
   * These six strings are filled by applyTrackInfo and shown by onPrepareDialog in dialog 2; every
   * section whose string is null or empty is hidden. They are saved and restored so a recreated
   * screen can show the dialog again without fetching.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3), saved under
   * "GettingTrackInfo", and cleared by showTrackInfo, by cancelling the progress dialog and in
   * onDestroy. A non-null value at onCreate makes loadPlaylist ask for a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose lookup gave no result; isNewHtmlSource refuses that URI so
   * the same source is not queried twice in a row. It is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * answer; -1 in both means nothing is pending. Every outcome (grant, denial, cancel) puts both
   * back to -1.
   */
  private int pendingPermission = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private StreamType streamType = StreamType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one already
   * made.
   */
  private Toast toast = null;
  /**
   * Both colours start equal and are recomputed by applyThemeColors from the toolbar theme or the
   * window colour; active tints the transport controls and a set mode, inactive tints shuffle and
   * repeat when off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Last toolbar swatch colour, used as the background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * True when the playlist comes through the manager (load or expand) rather than being built in
   * place. It gates the save in onStop and the reload in onRestart, and survives recreation under
   * "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList and onServiceConnected start track 0 once the player and playlist are
   * both present; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * serviceBound becomes true only when the connection arrives; bindRequested is set as soon as
   * bindService is called, so onStop still unbinds a bind that has not connected yet and onStart
   * does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates both the matching context menu item and its handler in onContextItemSelected,
   * so turning one off removes the entry and ignores any stale selection.
   */
  private boolean showRingtoneItems = true;
  private boolean showNotificationItems = true;
  private boolean showAlarmItems = true;
  private boolean showShareItems = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
   * from the menu.
   */
  private boolean showShareAction = true;
  /**
   * Toggled by the blink runnable on every run to flash the current time while paused.
   */
  private boolean blinkVisible = false;
  /**
   * Last text given to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
   * compared with the no_track string to decide whether a stop should clear the title.
   */
  private String statusText;
  /**
   * Created with the looper of the thread that constructs the activity; showTrackInfo and
   * onPrepareDialog post dialog changes through it so they run in a later message rather than
   * inside the current callback.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
   * refreshList or onServiceConnected, whichever sees both playlist and player first.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when the framework asks for a retained instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * True while dialog 2 is on screen; the OK button and cancel clear it. It is saved so the
   * dialog's scroll offset is captured and so onCreate can pass a maximum age of 0 to
   * loadPlaylist.
   */
  boolean showingTrackInfo;

  /**
   * View references found lazily with findViewById on first use; some are set back to null in
   * onStop or playTrack so the next use looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver is non-null exactly while registered with the local broadcast manager, between
   * onStart and onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver playbackReceiver;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item, kept only when needRefreshAction is true, so the refresh animation
   * can replace its view with a progress view.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
   * starts it once the item is available. Saved under "StartProgressWhenActionReady".
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps the refresh action; true when the playlist can be expanded from
   * resources.
   */
  private boolean needRefreshAction;
  /**
   * The playlist shown in the list. onServiceConnected may swap it for the player's own instance
   * when both describe the same playlist, so later changes reach both.
   */
  private Playlist playlist;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * syncTask is the background pass that reconciles cache status; it is started by cacheConnection
   * and cancelled in onStop.
   */
  private AudioCacheOperations cacheOps;
  private CacheSyncTask syncTask;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material"
   * parent.
   */
  private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
  private static boolean isEnabled = true;

  /**
   * Builds the share sentence for one item: the title followed by album, artist and year in
   * parentheses, then the URI for remote items, or only the URI when there is no title. For
   * example title "Song", album "Gold", no artist, year "1999" gives "Song (Gold, 1999)". The
   * result is always passed through the listening_to format string.
   */
  private String getListeningText(AudioItem audioItem)
  {
    String text = "";

    if (audioItem != null)
    {
      // Get strings from audioItem.
      String title = audioItem.title;

      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean useArtist = artist != null && artist.length() > 0;
        boolean useAlbum = album != null && album.length() > 0;
        boolean useYear = year != null && year.length() > 0;

        // Parentheses are added only when at least one of album, artist or year is non-empty, so a
        // bare title carries no "()".
        if (useArtist || useAlbum || useYear)
        {
          title += " (";

          // Album leads when present, followed by artist and then year; without an album, artist
          // leads and year follows.
          if (useAlbum)
          {
            title += album;

            if (useArtist)
            {
              title += ", " + artist;
            }

            if (useYear)
            {
              title += ", " + year;
            }
          }
          else if (useArtist)
          {
            title += artist;

            if (useYear)
            {
              title += ", " + year;
            }
          }
          else if (useYear)
          {
            title += year;
          }

          title += ")";
        }

        text = title;

        String url = audioItem.uri;

        // Remote items also get their URI after a space, so the shared text names the stream's
        // address as well as the title.
        if (audioItem.isRemote())
        {
          if (text.length() > 0)
          {
            text += " ";
          }

          text += url;
        }
      }
      else
      {
        // Without a title the URI alone is used, and only when it is non-empty; otherwise the
        // format string receives an empty string.
        String url = audioItem.uri;

        if (url != null && url.length() > 0)
        {
          text = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Handles broadcasts from the playback service, registered in onStart for state, position,
   * now-playing text, track change and error actions.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every broadcast is ignored unless the player holds this activity's playlist, so playback
      // started from another playlist does not move these controls.
      if (!isPlayingPlaylist())
      {
        return;
      }

      if ("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.STATE");

        intent.getIntExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold the name of a PlaybackState constant; a missing or unknown
        // name makes valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState)
        {
          // A new track is loading: take the player's title, show the pause button, stop any pause
          // blink and reset the time display to 0:00.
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

            setTimeCurrent("0:00");
            break;

          // On stop the title is cleared unless it already shows the no_track text, which stays as
          // the placeholder.
          case Stopped:

            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;

          // refreshSeekBar re-reads the duration and position and restarts the one-second progress
          // loop while playing.
          case Playing:

            refreshSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();

            break;

          // Paused shows the play button and blinks the current time until a later state calls
          // stopBlinking.
          case Paused:

            updatePlayPauseButtons(false);
            startBlinking();

            break;

          default:

            break;
        }

        // Every state change redraws the list so each row's play status follows the player.
        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED".equals(action))
      {
        // POSITION_CHANGED moves the seek bar and time text directly; a missing position extra
        // reads as 0.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev594165.app805177.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setTimeCurrent(TimeFormat.format(position));
        }
      }
      else if ("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.NOW_PLAYING_TEXT");

        // An empty now-playing text becomes the no_track string. When the player is stopped, any
        // other title is cleared, matching the Stopped branch above.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if (!"net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev594165.app805177.broadcast.ERROR".equals(action))
      {
        String statusMessage = intent.getStringExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE");

        if (statusMessage != null)
        {
          setTrackTitle(statusMessage);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's replies to the load, expand and save requests this activity
   * sends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean syncPlaylist = true;

        // Only hand the playlist to the service if the service holds this activity's playlist.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          syncPlaylist = false;
        }

        // Modes are read before the playlist field is replaced; when preferences are unavailable
        // they fall back to the playlist being replaced, and the loaded copy is given these modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager keeps the loaded playlist in a shared static slot, read here rather than
        // from the intent.
        Playlist loadedPlaylist = Audio323598_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncPlaylist runs before the list redraw so the loaded copy already carries the
          // player's current index and state.
          syncPlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Resave playlist so shuffle and repeat mode are stored with the current playlist.
          savePlaylistState();

          // The flag was computed against the playlist shown before this load, so the player only
          // receives the new copy when it held that same playlist or none at all.
          if (syncPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshSeekBar();

          // A restored, paused player gets its blinking time back after the list is rebuilt.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist was usable, so it is rebuilt from the track resources; the manager
        // later answers with PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same installation as PLAYLIST_LOADED, except no save is requested here, because
        // expandPlaylist already asks the manager to save after expanding.
        boolean syncPlaylist = true;

        // Only hand the playlist to the service if the service holds this activity's playlist.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          syncPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio323598_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (syncPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The refresh animation stops whether or not the manager returned a playlist.
        stopRefreshAnimation();
      }
      else if (!"net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:

              break;

            case ERROR_EXPANDING:

              stopRefreshAnimation();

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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("net.mivorio.dev594165.app805177.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }

  /**
   * The runnable flips the current time's visibility each time the helper runs it; stopBlinking
   * stops the helper and leaves the view visible.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the player for the position once a second. It reposts itself only while the player
   * reports playing, so the loop ends on its own after a pause or stop. A position of -1 is passed
   * to setProgress, which ProgressBar clamps to 0, and the time shows 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Sets one of three system sounds for a track: soundType 1 ringtone, 2 notification, 3 alarm.
   * The sound type doubles as the permission request code, so onRequestPermissionsResult knows
   * which sound to set. The type and index are stored first so the dialog listeners and the
   * permission result can use them.
   */
  private void setSound(int soundType, int itemIndex)
  {
    pendingPermission = soundType;
    pendingTrackIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      // True when the user has declined the storage permission before; an explanation dialog is
      // shown and the request only goes out if they accept.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:

                // pendingPermission still equals soundType here, so it serves as the request code.
                ActivityCompat.requestPermissions(Audio323598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);

                break;

              // Cancel, or any button but OK, drops the pending request.
              default:

                pendingPermission = -1;
                pendingTrackIndex = -1;

                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermission = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }
    }
    else
    {
      // With the permission already held the sound is set at once; other soundType values set
      // nothing, and the pending fields are still cleared.
      switch (soundType)
      {
        case 1:

          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);

          break;

        case 2:

          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

          break;

        case 3:

          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);

          break;
      }

      pendingPermission = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages. Any other value throws
   * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;

    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:

        resId = R.string.ringtone;

        break;

      case RingtoneManager.TYPE_NOTIFICATION:

        resId = R.string.notification_sound;

        break;

      case RingtoneManager.TYPE_ALARM:

        resId = R.string.alarm_sound;

        break;

      default:

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(resId);
  }

  /**
   * Hands a track to SetRingtoneService after checks in this order: external storage mounted, a
   * playlist present, a valid index, not a live stream, and telephony present when the type is
   * ringtone. Each failure shows a long toast and starts nothing; the service reports back through
   * the RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;

        // An index outside the playlist leaves the item null and shows the selected-item error
        // instead of failing.
        if (playlist.isValidIndex(itemIndex))
        {
          audioItem = playlist.getItem(itemIndex);
        }

        if (audioItem != null)
        {
          if (audioItem.trackType.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
          }

          // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
          // devices without a phone.
          if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
          }

          // The playlist's audio folder travels with the item so the service can locate a file
          // stored under it.
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("net.mivorio.dev594165.app805177.SetRingtoneService.AUDIO_ITEM", audioItem);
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
      String soundTypeName = getSoundTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the manager to load "Audio323598_playlist.json", the file savePlaylistState and
   * expandPlaylist also use. Callers pass one day, or 0 while track info is shown
   * or being fetched. The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.action.LOAD", null, this,
        Audio323598_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323598_playlist.json");
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back press or a touch outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Fills the trackInfo fields for dialog 2. A live-stream result appends the current song after
   * two line separators, for example "Radio" and "Tune" give "Radio", a blank line, then "Tune",
   * and builds the listener status block, clearing album, artist and year. Without a result the
   * item's own tags are used.
   */
  private void applyTrackInfo(AudioItem audioItem, SearchResult result)
  {
    String separator = System.getProperty("line.separator");

    // This is an identity comparison: only the instance returned by SearchResult.empty() counts as
    // empty. With no result, only the item's title, description and file tags are shown.
    if (result == null || result == SearchResult.empty())
    {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
      trackInfoAlbum = audioItem.album;
      trackInfoArtist = audioItem.artist;
      trackInfoYear = audioItem.year;
      trackInfoDescription = audioItem.description;
    }
    else
    {
      trackInfoTitle = audioItem.title;

      if (result.getSongTitle().length() > 0)
      {
        trackInfoTitle += separator + separator + result.getSongTitle();
      }

      // Any non-zero status reads as online; the following lines add current and unique listeners,
      // peak, maximum and bitrate.
      trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
      trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
      trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
      trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
      trackInfoAlbum = "";
      trackInfoArtist = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
    }
  }

  /**
   * Ends a track info fetch and shows the result. The task and pending item are cleared first, so
   * a save after this point records no fetch in progress. The dialog work is posted to the
   * handler, where it removes progress dialog 3, fills the fields, resets the scroll offset and
   * shows dialog 2.
   */
  private void showTrackInfo(final AudioItem audioItem, final SearchResult result)
  {
    infoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          applyTrackInfo(audioItem, result);

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);

          isNewHtmlSource(audioItem.uri);
        }
      });
    }
  }

  /**
   * Each menu item's group id selects the action and its item id carries the track index.
   * onContextItemSelected decodes both. Groups 1–3 are the sound types used by setSound, 4 is
   * share and 6 is track info.
   * Groups 11–19 are the offline copy and playback items, whose handlers check what applies to the
   * row.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index)
  {
    // An invalid index or a missing playlist adds no items, so no menu appears for that row.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem audioItem = playlist.getItem(index);

      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the row has an item to describe.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if (showRingtoneItems && isPhoneAvailable())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationItems)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmItems)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareItems)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

      menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, index, 0, R.string.audio_context_menu_download);
      menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
      menu.add(14, index, 0, R.string.audio_context_menu_play);
      menu.add(15, index, 0, R.string.audio_context_menu_resume);
      menu.add(16, index, 0, R.string.audio_context_menu_pause);
      menu.add(17, index, 0, R.string.audio_context_menu_stop);
      menu.add(18, index, 0, R.string.audio_context_menu_restart);
      menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
    }
  }

  /**
   * Decodes a context menu choice: the group id selects the action and the item id is the track
   * index from onCreateTrackMenu. Handled groups return true; unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemIndex = item.getItemId();

    // An item id of -1 carries no track index, so such items belong to the base class.
    if (itemIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId())
    {
      case 1:

        // Each sound group re-checks its show flag. On versions needing the write-settings
        // permission it first sends the user to system settings through requestWriteSettings, and
        // onActivityResult resumes with setSound.
        if (showRingtoneItems)
        {
          if (canWriteSettings())
          {
            setSound(1, itemIndex);
          }
          else
          {
            requestWriteSettings(1, itemIndex);
          }
        }

        break;

      case 2:

        if (showNotificationItems)
        {
          if (canWriteSettings())
          {
            setSound(2, itemIndex);
          }
          else
          {
            requestWriteSettings(2, itemIndex);
          }
        }

        break;

      case 3:

        if (showAlarmItems)
        {
          if (canWriteSettings())
          {
            setSound(3, itemIndex);
          }
          else
          {
            requestWriteSettings(3, itemIndex);
          }
        }

        break;

      // Shares the row's listening text as plain text through the system chooser; without a usable
      // text the app label is named instead.
      case 4:

        if (showShareItems)
        {
          Intent intent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null)
            {
              String text = getListeningText(audioItem);

              if (text.length() == 0)
              {
                text = getString(R.string.listening_to, AppLabel.getLabel(this, shareSourceId));
              }

              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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

          if (intent != null)
          {
            startActivity(intent);
          }
        }

        break;

      case 11:

        // Download and play.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);

          // Live streams and items the item itself marks as not cacheable are skipped silently.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
          {
            // Each PendingIntent gets its own request code from NotificationIds; with flags 0 an
            // existing matching PendingIntent would otherwise be returned with its old extras.
            int requestCode = NotificationIds.nextId();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            // The play request is started once the download completes.
            Intent playIntent = new Intent("net.mivorio.dev594165.app805177.audio.action.PLAY", null, this,
                AudioService.class);

            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null)
            {
              playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_MANAGER_PREFIX",
                Audio323598_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("net.mivorio.dev594165.app805177.extra.TITLE", title);
            }

            // Create intent to load the saved playlist.
            Intent loadIntent = Audio323598_PlaylistManager.createLoadIntent(this, "Audio323598_playlist.json");

            // The play request also carries a pending load of the playlist file that
            // savePlaylistState writes.
            playIntent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (playPendingIntent != null)
            {
              // The bound cache service is called directly; without it the same download, with the
              // autoplay request, goes to the cache service as a started intent.
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              }
              else
              {
                Intent intent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                intent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT", playPendingIntent);

                startService(intent);
              }

              getEventAction();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }

        break;

      case 12:

        // Download.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);

          // The plain download uses the same cacheable and not-live checks as download and play,
          // without an autoplay request.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.download(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.mivorio.dev594165.app805177.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }

        break;

      case 13:

        // Cancel download.
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);

          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }

        break;

      // Play and resume share one path: both restart the chosen row through playTrack, which sends
      // the play action with the row index.
      case 14:
      case 15:

        // Play.
        playTrack(itemIndex);

        getEventAction();
        getActivityTitleForAnalytics();

        break;

      case 16:

        // Pause.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex))
        {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }

        break;

      case 17:

        // Stop.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex))
        {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }

        break;

      case 18:

        // Restart.
        if (audioService != null && playlist != null)
        {
          boolean restarted = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
          {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);

            if (cacheService != null)
            {
              cacheService.setCacheValue(playlist.getItemUri(itemIndex), 0);
            }

            restarted = true;
          }
          else if (cacheService != null)
          {
            cacheService.setCacheValue(playlist.getItemUri(itemIndex), 0);

            restarted = true;
          }

          if (restarted)
          {
            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      case 19:

        // Delete cache item.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);

          // Deletion uses the bound cache service, or a DELETE intent to the cache service when it
          // is not bound.
          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCached(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("net.mivorio.dev594165.app805177.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("net.mivorio.dev594165.app805177.extra.FROM_URI", audioItem.uri);

              startService(intent);
            }
          }
        }

        break;

      case 6:

        // Show track info.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);

          if (audioItem != null)
          {
            audioItem.trackType.isLiveStream();

            // The item is stored before showDialog(3) because onPrepareDialog for that dialog
            // starts the fetch from pendingItem.
            pendingItem = audioItem;

            showDialog(3);
          }
        }

        break;

      default:

        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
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
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio323598_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isParentReachable()
  {
    return reachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the controls and list, restores saved track info and title state, then either asks
    // the manager for the playlist or builds it from resources. The ad and theme colours are
    // applied last.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio323598_activity_title);

    // The controls stub is inflated in place; NO_ID lets the inflated root keep the id from its
    // own layout.
    ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsViewStub != null)
    {
      controlsViewStub.setLayoutResource(R.layout.music_controls);
      controlsViewStub.setInflatedId(View.NO_ID);

      View controlsView = controlsViewStub.inflate();

      if (controlsView == null)
      {
        controlsViewStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons may already be cached, so they are looked up only when still
    // null.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain the recycler, which is dereferenced at once; fixed size is set
    // because row changes do not resize the list.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recycler.setLayoutManager(layoutManager);

    if (shareSourceId == -1)
    {
      shareSourceId = AppLabel.getLabelId(this);
    }

    boolean gettingTrackInfo = false;

    // Restores the keys written in onSaveInstanceState; the key names must match there exactly,
    // including "LastBad7Html".
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means a fetch was running; the framework restores managed dialog 3,
      // whose onPrepareDialog starts the fetch again with this item.
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

      statusText = savedInstanceState.getString("StatusText");

      // The restored title is shown at once, before the player reports anything.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null)
    {
      // Consumed later by refreshList or onServiceConnected.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is already loading, no second request is sent; the reply reaches the
    // receiver registered in onStart.
    if (!Audio323598_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio323598_track_types, R.array.Audio323598_track_files);

      // Try to load the playlist. If not available a new playlist will be expanded.
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // 0 is used while track info is shown or being fetched.
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      }
      else
      {
        // Build the playlist directly from the track resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The expander's name identifies this playlist.
        expander.name = "Audio323598/playlist_805177_594165_323598";

        Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio323598_track_files,
            R.array.Audio323598_track_titles, R.array.Audio323598_track_descriptions, R.array.Audio323598_track_types);

        filledExpander.source = Playlist.Source.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClassName = getClass().getName();

        // refreshList creates the adapter the first time it runs.
        playlist = filledExpander.build();

        refreshList();

        // Saved, so a finished "Download and play" can load it from the playlist file.
        savePlaylistState();
      }
    }
    else
    {
      // A first creation works out the flags from resources; a recreated screen keeps the values
      // restored above.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio323598_track_types, R.array.Audio323598_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion still running shows the refresh animation, held in startProgressWhenReady
      // until the menu exists.
      if (Audio323598_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 2:

        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        dialog = builder.setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int which)
              {
                // Closing the dialog by OK or cancel clears the flag, so later saves no longer
                // record it as shown.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();

        break;

      case 3:

        // Progress shown while the track info is fetched.
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling stops the running task, forgets the item and removes the dialog so the
            // next showDialog(3) builds a fresh one.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;

              removeDialog(3);
            }
          }
        });

        dialog = progressDialog;

        break;

      default:

        dialog = super.onCreateDialog(id);

        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem menuItem = menu.findItem(R.id.share);

      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A playlist carrying the
   * name, source, modes and owner, with no tracks added, is placed in the manager's shared slot
   * first; the request passes the arrays by resource id and asks the manager to save afterwards.
   * The manager answers with PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio323598_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.name = "Audio323598/playlist_805177_594165_323598";

    expander.source = Playlist.Source.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio323598_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323598_track_files);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323598_track_titles);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio323598_track_descriptions);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio323598_track_types);
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323598_playlist.json");
    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The animation runs until the receiver calls stopRefreshAnimation.
    startRefreshAnimation();
  }

  /**
   * Puts a progress view in the refresh item. When the item does not exist yet, the request is
   * remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean delayAnimation = true;

    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

      delayAnimation = false;
    }

    startProgressWhenReady = delayAnimation;
  }

  /**
   * Restores the refresh item's own view and clears any deferred request.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }

    startProgressWhenReady = false;
  }

  @Override
  protected void onDestroy()
  {
    // A running fetch is cancelled so its callback does not act on a destroyed screen.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * statusText is recorded even when the view is missing, so saved state and the stop checks still
   * see the latest title.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  private void setTimeCurrent(String timeString)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null)
    {
      timeCurrentView.setText(timeString);
    }
  }

  private void setTimeTotal(String timeString)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null)
    {
      timeTotalView.setText(timeString);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Every handled item returns true; items left unhandled fall through to the base class.
    boolean handled = true;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:

        // This item always shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;

      case R.id.refresh:

        // The list position is saved before the playlist is rebuilt, and refreshList scrolls back
        // to it.
        savePositionState();
        expandPlaylist();

        getEventAction();
        getActivityTitleForAnalytics();

        break;

      case R.id.stop:

        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }

        break;

      case R.id.shuffle_mode_on:

        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        // Shuffle items leave handled false, so the base class also receives them.
        handled = false;

        break;

      case R.id.shuffle_mode_off:

        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        handled = false;

        break;

      case R.id.repeat_mode_off:

        // Repeat items need a playlist; without one they go to the base class.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }

        break;

      case R.id.repeat_mode_single:

        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }

        break;

      case R.id.repeat_mode_all:

        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }

        break;

      case R.id.share:
      {
        String text = "";

        // With a track loaded the text comes from the player's now-playing text plus the remote
        // URI; otherwise from the playlist's current item, and finally from the app label.
        if (audioService != null && audioService.isTrackLoaded())
        {
          AudioItem audioItem;
          String nowPlayingText = audioService.getNowPlayingText();

          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlayingText);
          }

          audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.isRemote())
          {
            if (text.length() > 0)
            {
              text += " ";
            }

            text += audioItem.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem audioItem = playlist.getCurrentItem();

            text = getListeningText(audioItem);
          }
        }

        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, AppLabel.getLabel(this, shareSourceId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(intent);

        break;
      }

      default:

        handled = false;

    }

    if (handled)
    {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    // Saves the list position and current track each time the screen leaves the foreground.
    super.onPause();

    savePositionState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (textView != null)
          {
            String text;

            // A missing title shows the track_has_no_title text rather than an empty line.
            if (trackInfoTitle == null || trackInfoTitle.length() == 0)
            {
              text = getString(R.string.track_has_no_title);
            }
            else
            {
              text = trackInfoTitle;
            }

            textView.setText(text);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }

            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }

            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }

            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // The scroll is posted so it runs after the newly set text has been laid out; an
                // immediate scrollTo would be limited by the old content height.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3)
    {
      if (pendingItem != null)
      {
        final AudioItem audioItem = pendingItem;

        if (audioItem.trackType.isLiveStream())
        {
          // A live stream whose URI last gave no metadata is not queried again; its info is shown
          // at once from the item alone.
          if (isNewHtmlSource(audioItem.uri))
          {
            pendingItem = audioItem;

            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
            {
              @Override
              public void onTrackInfoReady(SearchResult result)
              {
                // Remember a source that returned no metadata so it is not queried again.
                if (result == null || result == SearchResult.empty())
                {
                  lastBadHtml = audioItem.uri;
                }

                showTrackInfo(audioItem, result);
              }
            };

            // The task is stored in infoTask before it runs so the progress dialog's cancel can
            // stop it.
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);

            infoTask = htmlTask;
            htmlTask.execute(new String[]{audioItem.uri});
          }
          else
          {
            showTrackInfo(audioItem, SearchResult.empty());
          }
        }
        else
        {
          pendingItem = audioItem;

          TrackInfoListener callback = new TrackInfoListener()
          {
            @Override
            public void onTrackInfoLoaded(TrackInfo info)
            {
              // The file's tags are kept on the item, so the dialog and the share text show them.
              if (info != null)
              {
                audioItem.artist = info.artist;
                audioItem.album = info.album;
                audioItem.year = info.year;
              }

              showTrackInfo(audioItem, null);
            }
          };

          if (audioItem.isAsset())
          {
            // Asset tracks are read through an AssetFileDescriptor opened here; other tracks pass
            // their URI to the stream task.
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);

            infoTask = assetTask;

            try
            {
              // Asset paths are relative to the playlist's audio folder when one is set. For
              // example, folder "audio" and uri "song.mp3" open "audio/song.mp3". A recreated screen
              // may restore this dialog before its playlist is loaded again.
              String audioFolder = playlist != null ? playlist.audioFolder : null;
              String fileName = audioItem.uri;

              if (audioFolder != null && !"".equals(audioFolder))
              {
                fileName = audioFolder + "/" + fileName;
              }

              AssetFileDescriptor afd = getAssets().openFd(fileName);

              assetTask.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException e)
            {
              // An asset that cannot be opened ends the fetch and shows the item's own info
              // instead.
              e.printStackTrace();

              infoTask = null;
              pendingItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);

                    showTrackInfo(audioItem, SearchResult.empty());
                  }
                });
              }
            }
          }
          else
          {
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);

            infoTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
          }
        }
      }
      else
      {
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeItem != null)
    {
      SubMenu submenu = shuffleModeItem.getSubMenu();

      if (submenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = submenu.findItem(itemId);

        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

    if (repeatModeItem != null)
    {
      SubMenu submenu = repeatModeItem.getSubMenu();

      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;

        switch (repeatMode)
        {
          case ONE_TRACK:

            itemId = R.id.repeat_mode_single;

            break;

          case ALL_TRACKS:

            itemId = R.id.repeat_mode_all;

            break;

          default:

            break;
        }

        MenuItem menuItem = submenu.findItem(itemId);

        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case 2:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case 3:

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
    }

    pendingPermission = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    int scrollY = 0;

    // The scroll offset is read only while dialog 2 is showing; otherwise trackInfoScrollY keeps
    // its value and no offset key is written.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null)
        {
          scrollY = scrollView.getScrollY();

          trackInfoScrollY = scrollY;

          outState.putInt("TrackInfoScrollY", scrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // Binds both services, registers the three local receivers and refreshes the seek bar. onStop
    // undoes each of these.
    super.onStart();

    streamType = PodcastPreferences.getStreamType(this);

    // The player is bound only once per start: serviceBound covers a live connection and
    // bindRequested a bind still waiting to connect.
    if (!serviceBound)
    {
      if (!bindRequested)
      {
        bindRequested = true;

        Intent intent = new Intent("net.mivorio.dev594165.app805177.audio.action.START", null, this,
            AudioService.class);

        intent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // The cache service is bound while started. cacheConnection starts CacheSyncTask once connected.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is created and registered only when absent, so a repeated onStart does not
    // register twice.
    if (playbackReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.broadcast.STATE_CHANGED");

      filter.addAction("net.mivorio.dev594165.app805177.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev594165.app805177.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev594165.app805177.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev594165.app805177.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playbackReceiver = new AudioServiceReceiver();

      if (playbackReceiver != null)
      {
        localBroadcastManager.registerReceiver(playbackReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.SetRingtoneService.RINGTONE_SET");

      filter.addAction("net.mivorio.dev594165.app805177.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshSeekBar();
  }

  @Override
  protected void onStop()
  {
    // Saves a manager-owned playlist unless a save is already running, then cancels the cache
    // pass, unbinds both services, unregisters the receivers and drops cached views.
    super.onStop();

    if (playlistExpandable && !Audio323598_PlaylistManager.isSaving(this))
    {
      savePlaylistState();
    }

    if (syncTask != null)
    {
      syncTask.cancel(true);
      syncTask = null;
    }

    // The cache service was bound in every onStart, so it is unbound unconditionally here.
    unbindService(cacheConnection);
    cacheBound = false;

    if (serviceBound || bindRequested)
    {
      unbindService(serviceConnection);

      serviceBound = false;
      bindRequested = false;
    }

    if (playbackReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playbackReceiver);

      playbackReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);

      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);

      playlistReceiver = null;
    }

    // Dropping these references makes the next setTrackTitle and refreshSeekBar look the views up
    // again after restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int windowColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(windowColor);
  }

  @Override
  public void onClick(View v)
  {
    int buttonId = v != null ? v.getId() : 0;

    if (buttonId == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands this playlist to the player and starts it at the playlist's current index, or
        // at 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

        intent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.mivorio.dev594165.app805177.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventAction();
        getActivityTitleForAnalytics();
      }
    }
    else if (buttonId == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

        startService(intent);
      }
    }
    else if (buttonId == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(intent);
      }
    }
    else if (buttonId == R.id.prev)
    {
      // When the player holds this playlist the service moves the track; otherwise only the
      // playlist's own cursor moves and the list redraws to show it.
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recycler.getAdapter();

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
    else if (buttonId == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recycler.getAdapter();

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
    else if (buttonId == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, showing a toast with the new mode.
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
    else if (buttonId == R.id.indicator_repeat)
    {
      // Cycles off, one track, all tracks, then back to off.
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
   * Reads the repeat mode stored under "REPEAT_MODE", defaulting to OFF. valueOf throws for a
   * stored name that is not a constant. The playlist and player are consulted only when
   * preferences are unavailable.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getAppPrefs();
    Playlist.RepeatMode repeatMode = null;

    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with SEQUENTIAL as
   * the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getAppPrefs();
    Playlist.ShuffleMode shuffleMode = null;

    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Applies the mode to this playlist and the player's playlist, updates the icon, stores it and
   * shows the message if any.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The player's playlist is reshuffled only when its order differs from this playlist's;
        // after onServiceConnected both may be one instance, already shuffled above.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getAppPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());

        // commit writes synchronously, so the mode is stored before any later read.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sends the repeat mode to the player and this playlist, then updates the icon and stores it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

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

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleView != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:

          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

          break;

        // Shuffle keeps the current drawable and only switches the tint to the active colour.
        case SHUFFLE:

          shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

          break;

        default:

          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatView != null)
    {
      switch (repeatMode)
      {
        case OFF:

          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

          break;

        // Only the one-track mode uses the repeat-one drawable; all tracks uses the plain repeat
        // drawable in the active colour.
        case ONE_TRACK:

          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

          break;

        case ALL_TRACKS:

          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

          break;

        default:

          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is, as "listIndex" in this activity's own
   * preferences, with the playlist state and current track; refreshList scrolls back to that row.
   */
  private void savePositionState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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

          editor.commit();
        }
      }
    }
  }

  /**
   * Empty messages are ignored; otherwise the one Toast gets the new text and is shown again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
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

  /**
   * Starts a row on the player. The playlist's current index is set first, then the row's item is
   * fetched from the adapter; nothing is sent when the adapter has no item there or the player is
   * not bound.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
    AudioItem audioItem = null;

    if (adapter != null)
    {
      audioItem = adapter.getItem(trackIndex);
    }

    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // Clearing the cached view makes refreshSeekBar set the title from the player on its next
        // run.
        trackTitleView = null;

        // If the connection is not up yet, the play intent is also used to bind so
        // onServiceConnected follows; otherwise the seek bar is refreshed at once.
        if (!serviceBound)
        {
          bindRequested = true;

          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshSeekBar();
        }
      }
    }
  }

  /**
   * True only when the bound player holds this same playlist.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the saved
   * row and consumes a pending auto-play. Auto-play starts only when the player is stopped, or
   * paused on another playlist, so it never interrupts current playback.
   */
  private void refreshList()
  {
    if (recycler == null)
    {
      return;
    }

    RecyclerView.Adapter adapter = recycler.getAdapter();

    if (adapter == null)
    {
      adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323598);

      recycler.setAdapter(adapter);
    }
    else
    {
      AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;

      if (audioListAdapter != null)
      {
        audioListAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))
        {
          playTrack(autoPlayTrack);
        }

        // The requested track is consumed whether or not it played, so it cannot start later.
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))
        {
          playTrack(0);
        }
      }
      else
      {
        // Returning here leaves autoPlayPending untouched when no auto-play was asked for.
        return;
      }

      autoPlayPending = false;
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is this app's ServiceBinder and holds a reference to the service instance.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      refreshSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      // When the player holds the same non-empty playlist, its instance replaces this one so both
      // share index and state; when it holds none or an empty one, it receives this playlist. A
      // different non-empty playlist is left as it is.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;

            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);

          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        }

        // Auto-play requested before the connection starts here and is then cleared. It never
        // interrupts playback, as in refreshList.
        boolean isPlaylistActive = playlist.isSamePlaylist(servicePlaylist);

        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))
          {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);

          autoPlayPending = false;
        }
      }

      // Icons are refreshed last because the shared playlist may carry other modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // The cache file is selected and preloaded before CacheSyncTask reads cache items.
      cacheService.selectFile("audio_cache.dat");
      cacheService.preload("Audio323598_cache.dat");

      syncTask = new CacheSyncTask();
      syncTask.activity = Audio323598.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheOps = null;
    }
  };

  /**
   * Looks the seek bar up again each time. It is enabled only while the player holds this
   * playlist; then its maximum is the duration, position and total time are shown, the progress
   * loop is scheduled while playing and a drag seeks the player. Otherwise it is disabled and the
   * play button shown.
   */
  private void refreshSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());

          // A null title view means it was reset after a play request or restart, so the player's
          // text is shown.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentTime = audioService.getCurrentPosition();

          if (currentTime != -1)
          {
            seekBar.setProgress(currentTime);
            setTimeCurrent(TimeFormat.format(currentTime));
          }
          else
          {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int totalTime = audioService.getDuration();

          if (totalTime != -1)
          {
            setTimeTotal(TimeFormat.format(totalTime));
          }
          else
          {
            setTimeTotal("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
          {
            // Only user drags seek, and only while the player still holds this playlist; the time
            // text follows the drag either way.
            if (fromUser && audioService != null)
            {
              if (isPlayingPlaylist())
              {
                audioService.seekTo(position);
              }

              setTimeCurrent(TimeFormat.format(position));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

        return;
      }
      else
      {
        seekBar.setEnabled(false);
        updatePlayPauseButtons(false);
      }
    }
  }

  /**
   * Puts the seek bar and time back to the start without touching the total time.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }

    setTimeCurrent("0:00");
  }

  private void startBlinking()
  {
    if (blinkHelper != null)
    {
      blinkHelper.start();
    }
  }

  private void stopBlinking()
  {
    // Nothing happens until the time view has been found, since visibility is restored on that
    // view.
    if (blinkHelper != null && timeCurrentView != null)
    {
      blinkHelper.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The manager saves whatever sits in its shared slot, so setCurrentPlaylist must come before the
   * SAVE request.
   */
  private void savePlaylistState()
  {
    Intent intent = new Intent("net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.action.SAVE", null, this,
        Audio323598_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME", "Audio323598_playlist.json");

    Audio323598_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Aligns a freshly loaded playlist with the player before handing it over. If the player holds a
   * different playlist nothing changes. For the same playlist the loaded copy takes the player's
   * current track: the player's index when its item matches the current item, otherwise the item's
   * index, then its URI. For example, if index 4 no longer matches and the current item sits at 7,
   * the index becomes 7. The player's state is copied too.
   */
  private void syncPlaylist(Playlist loadedPlaylist)
  {
    if (audioService != null && loadedPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.beginSync();

        if (!servicePlaylist.matches(playlist))
        {
          if (servicePlaylist.isSamePlaylist(loadedPlaylist))
          {
            int trackPosition = -1;
            int servicePlaylistTrackPosition = servicePlaylist.getCurrentIndex();

            if (servicePlaylistTrackPosition != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistTrackPosition), audioService.getCurrentItem()))
            {
              trackPosition = servicePlaylistTrackPosition;
            }
            else
            {
              AudioItem audioItem = audioService.getCurrentItem();

              if (audioItem != null)
              {
                trackPosition = loadedPlaylist.indexOfItem(audioItem);

                if (trackPosition == -1)
                {
                  trackPosition = loadedPlaylist.indexOfUri(audioItem.uri);
                }
              }
            }

            // An index that was not found stays -1 and leaves the loaded copy's current index
            // alone.
            if (loadedPlaylist.isValidIndex(trackPosition))
            {
              loadedPlaylist.setCurrentIndex(trackPosition);
            }
          }
          else
          {
            return;
          }
        }

        loadedPlaylist.state = audioService.getState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void updatePlayPauseButtons(final boolean isPlaying)
  {
    // Pause shows only while playing this playlist; in every other case play shows, and exactly
    // one of the two buttons is visible.
    final boolean showPlayButton = !isPlaying || !isPlayingPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (showPlayButton)
      {
        playButton.setVisibility(View.VISIBLE);
      }
      else
      {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (showPlayButton)
      {
        pauseButton.setVisibility(View.GONE);
      }
      else
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean isNewHtmlSource(String url)
  {
    // A null URI, or the URI that last gave no metadata, is not queried.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean isCachedFile(String fileName)
  {
    // True only when the cache service is bound, a file name is given and the file at the
    // service's path exists.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  @Override
  public void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventAction();
    getActivityTitleForAnalytics();
  }

  /**
   * Stores the request, then offers the system screen for the write-settings permission; the
   * result returns to onActivityResult with request code 50.
   */
  private void requestWriteSettings(int soundType, int itemIndex)
  {
    pendingPermission = soundType;
    pendingTrackIndex = itemIndex;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse("package:net.mivorio.dev594165.app805177"));

            startActivityForResult(intent, 50);

            break;

          case DialogInterface.BUTTON_NEGATIVE:

            pendingPermission = -1;
            pendingTrackIndex = -1;

            break;

          default:

            pendingPermission = -1;
            pendingTrackIndex = -1;

            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermission = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings()
  {
    // From Android M the write-settings permission is granted by the user at runtime; earlier
    // versions grant it at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private SharedPreferences getAppPrefs()
  {
    // Named app preferences holding the shuffle and repeat modes, separate from the activity
    // preferences that hold the list position.
    return getSharedPreferences("net.mivorio.dev594165.app805177.AudioActivity", MODE_PRIVATE);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      // On return from settings the permission is checked again; when granted the stored sound is
      // resumed through setSound, which may still ask for storage permission.
      case 50:

        if (canWriteSettings())
        {
          if (pendingPermission != -1 && pendingTrackIndex != -1)
          {
            setSound(pendingPermission, pendingTrackIndex);
          }
        }
        else
        {
          pendingPermission = -1;
          pendingTrackIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart()
  {
    // For a manager-owned playlist, refreshes ads and follows the manager's saved status: expand
    // again after an expansion, load with a one-day maximum age after a save, otherwise nothing.
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refreshAds();

      PlaylistStatus status = Audio323598_PlaylistManager.readStatus(this);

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

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept across a configuration change; onPause clears it.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * With -1 the active colour contrasts with the toolbar theme's primary colour; otherwise the
   * window colour is used. The inactive colour is derived from that primary and the active colour,
   * or equals the active colour without a theme. Transport controls and texts take the active
   * colour, shuffle and repeat the inactive one.
   */
  private void applyThemeColors(int windowColor)
  {
    if (windowColor == -1)
    {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
        activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, themeId));
      }
    }
    else
    {
      activeColor = windowColor;
    }

    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), activeColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null)
    {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null)
    {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
    {
      titleView.setTextColor(activeColor);
    }

    TextView currentView = (TextView) findViewById(R.id.time_current);

    if (currentView != null)
    {
      currentView.setTextColor(activeColor);
    }

    ImageView prevView = (ImageView) findViewById(R.id.prev);

    if (prevView != null)
    {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView) findViewById(R.id.next);

    if (nextView != null)
    {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleView != null)
    {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatView != null)
    {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalView = (TextView) findViewById(R.id.time_total);

    if (totalView != null)
    {
      totalView.setTextColor(activeColor);
    }
  }

  private static String getEventAction()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Brings the cache status of the playlist's items in line with the cached files and the player state.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set before execute; the task reads playlist, services and list through it.
     */
    Audio323598 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      // The playlist is read once here, but the loops below read activity.playlist again on each
      // step.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist != null && activity.cacheService != null)
      {
        // These checks decide whether cached files may be kept and whether queued downloads may
        // start.
        boolean canCache = NetworkChecker.canCache();
        boolean canDownload = NetworkChecker.canDownload();

        if (activity.audioService != null)
        {
          boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // A row counts as the one playing only when the player holds this playlist; otherwise a
          // placeholder item stands in for the current item.
          AudioItem serviceAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.getTrackCount();

          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null)
            {
              String from = audioItem.uri;
              boolean isServiceAudioItem = audioItem.isSameAs(serviceAudioItem);

              // Only items the cache service knows are reconciled.
              if (activity.cacheService.isDownloaded(from))
              {
                CacheItem item = activity.cacheService.getItem(from);

                if (item.isCached)
                {
                  // A cached flag is dropped when caching is not allowed or the file no longer
                  // exists.
                  if (!(canCache && activity.isCachedFile(item.fileName)))
                  {
                    activity.cacheService.setItemFlag(from, false);

                    changed = true;
                  }
                }
                else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  if (canCache && activity.isCachedFile(item.fileName))
                  {
                    activity.cacheService.setItemFlag(from, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheItemStatus itemStatus = item.status;

                // Queued items start downloading once downloads are allowed, with the same
                // cacheable and not-live checks as the menu.
                if (canDownload && itemStatus == CacheItem.CacheItemStatus.QUEUED)
                {
                  if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                  {
                    activity.cacheService.download(audioItem.uri);
                  }
                }
                else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING || itemStatus == CacheItem.CacheItemStatus.STREAMING)
                    && (!isServicePlaylist || !isServiceAudioItem))
                {
                  activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.STOPPED);

                  changed = true;
                }
              }

              // The row being played gets its live status, streaming or playing, or paused,
              // whether or not it is downloaded.
              if (isServicePlaylist && isServiceAudioItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.PLAYING);
                  }

                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.PAUSED);

                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound player only the cached flags and finished downloads are reconciled.
          int trackCount = activity.playlist.getTrackCount();

          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null)
            {
              String from = audioItem.uri;

              if (activity.cacheService.isDownloaded(from))
              {
                CacheItem item = activity.cacheService.getItem(from);

                if (item.isCached)
                {
                  if (!(canCache && activity.isCachedFile(item.fileName)))
                  {
                    activity.cacheService.setItemFlag(from, false);

                    changed = true;
                  }
                }
                else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  if (canCache && activity.isCachedFile(item.fileName))
                  {
                    activity.cacheService.setItemFlag(from, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(from, CacheItem.CacheItemStatus.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // The list is redrawn only when a status changed and the task was not cancelled.
      boolean changed = (Boolean) result;

      if (!isCancelled())
      {
        if (changed)
        {
          if (activity.recycler != null)
          {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
}
