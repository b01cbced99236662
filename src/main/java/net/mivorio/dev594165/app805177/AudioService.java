/*
 * Playback service around one MediaPlayer that is rebuilt for every track. play and the start
 * actions choose a track on the held Playlist. load then releases the old player, opens an asset,
 * cached file or URL and prepares asynchronously, and onPrepared, onCompletion and onError drive
 * the next step. setState is the only place state changes: it broadcasts STATE_CHANGED and moves
 * the notification into or out of the foreground. The static instance lets playlist managers push
 * reloaded playlists through the main looper. A pending autoStart request waits for one of those
 * pushes or for a manager's failure broadcast.
 */
package net.mivorio.dev594165.app805177;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current track of the playlist the screens hand it, bound for the screens' calls and
 * started with the play, pause, stop, previous and next actions. An asset is read under the
 * playlist's audio folder, a downloaded copy from the cache, anything else from its URL. Changes
 * go out as local broadcasts. While a track plays, the service runs in the foreground with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum PlaybackState
  {
    /**
     * Preparing lasts from load until onPrepared. pause acts only in Playing, and play resumes
     * only from Paused.
     */
    Preparing, Playing, Paused, Stopped
  }

  private static final String PREFIX = "net.mivorio.dev594165.app805177.";
  private static final String EXTRA = PREFIX + "extra.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  /**
   * The channel is created on demand in buildNotification on Android O and later.
   */
  private static final String CHANNEL_ID = "playback";
  /** A source that fails while preparing is tried this many more times before ERROR. */
  private static final int MAX_RETRIES = 2;

  /** The running service, for the managers' static calls; read and written on the main thread. */
  private static AudioService instance;

  /** Failed attempts at the current track. The screens reset it to 0 when they hand over work. */
  public int retryCount;

  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * True only between onPrepared and the next release. Position, duration and seeking check it
   * because the player may not be queried before it is prepared.
   */
  private boolean trackLoaded;
  /**
   * Set in load once the source is chosen. isStreaming also checks the state, so a stopped service
   * never reports streaming.
   */
  private boolean streaming;
  private String nowPlayingText = "";
  /**
   * Used only when no playlist is held; otherwise the playlist's own mode is read and written.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /** A finished download's play request waits for its playlist, which a manager loads. */
  private boolean autoStart;
  /**
   * The playlist id and track index the waiting request is for. takePlaylist compares against the
   * id and plays the index.
   */
  private String autoStartPlaylistId;
  private int autoStartIndex;

  /** The manager that loads an awaited playlist reports here when it has none. */
  private final BroadcastReceiver managerReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Unregisters on the first matching broadcast, so one manager failure ends at most one wait.
      broadcastManager.unregisterReceiver(this);

      if (autoStart)
      {
        autoStart = false;
        // Reports only while the wait is still open. A playlist that arrived first has already
        // cleared autoStart.
        sendError(getString(R.string.error_no_playlist));
      }
    }
  };

  /** The playlist a manager loaded, for a playing service; called on the manager's thread. */
  public static void onPlaylistLoaded(Playlist loaded)
  {
    updatePlaylist(loaded);
  }

  /** The playlist a manager expanded, for a playing service; called on the manager's thread. */
  public static void onPlaylistExpanded(Playlist expanded)
  {
    updatePlaylist(expanded);
  }

  private static void updatePlaylist(final Playlist managed)
  {
    // Posted to the main looper because managers call from their own thread, while instance,
    // playlist and the player are used only on the main thread. If instance is null when the post
    // runs, the service is gone and the playlist is dropped.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (instance != null && managed != null)
        {
          instance.takePlaylist(managed);
        }
      }
    });
  }

  /**
   * The awaited playlist starts its requested track. Another copy of the held playlist replaces
   * it, with the current track kept at its place in the copy; an empty copy is not taken.
   */
  private void takePlaylist(Playlist managed)
  {
    // The awaited playlist is taken whatever playlist is currently held. The failure receiver is
    // no longer needed, and the requested track starts with a fresh retry count.
    if (autoStart && managed.id != null && managed.id.equals(autoStartPlaylistId))
    {
      autoStart = false;
      broadcastManager.unregisterReceiver(managerReceiver);

      playlist = managed;
      retryCount = 0;
      play(autoStartIndex);
    }
    else if (managed != playlist && managed.isSamePlaylist(playlist) && managed.getTrackCount() > 0)
    {
      // Keeps the playing track current in the new copy. If the held copy plays a track that sits
      // at index 5 in the new copy, the copy's current index becomes 5. A negative result leaves
      // the copy's own index.
      int index = managed.indexOfItem(currentItem);

      if (index >= 0)
      {
        managed.setCurrentIndex(index);
      }

      // Nothing is reloaded, so the playing track carries on; only later next or previous steps
      // use the new copy.
      playlist = managed;
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // The most recently created service becomes the instance, and onDestroy clears it only if it
    // is still this one.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // LocalBroadcastManager ignores unregistering a receiver that is not registered, so this runs
    // whether or not a wait is open.
    broadcastManager.unregisterReceiver(managerReceiver);
    releasePlayer();

    if (instance == this)
    {
      instance = null;
    }

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent is treated as having no action.
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_PLAY.equals(action))
    {
      onPlayIntent(intent);
    }
    else if (ACTION_PAUSE.equals(action))
    {
      pause();
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      // Reloads only when the playlist reports that it moved; otherwise the current track is left
      // as it is.
      if (playlist != null && playlist.previous())
      {
        load();
      }
    }
    else if (ACTION_NEXT.equals(action))
    {
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
      {
        load();
      }
    }

    // Not sticky: after the process is killed, the system does not restart the service with a null
    // intent.
    return START_NOT_STICKY;
  }

  /**
   * A play request that names a playlist the service does not hold comes from a finished
   * download: the playlist is loaded through its manager's load intent, and the track starts when
   * the manager hands it over. Its title shows meanwhile.
   */
  private void onPlayIntent(Intent intent)
  {
    // A missing extra gives 0, and a negative index is clamped to 0.
    int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

    // && binds tighter than ||. Without an id or load intent, or when the id matches the held
    // playlist, the index applies to the held playlist at once.
    if (playlistId == null || loadIntent == null || playlist != null && playlistId.equals(playlist.id))
    {
      play(index);

      return;
    }

    autoStart = true;
    autoStartPlaylistId = playlistId;
    autoStartIndex = index;

    String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");

    if (prefix != null)
    {
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction(prefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Unregistering first keeps a second request from leaving the receiver registered twice with
      // two filters.
      broadcastManager.unregisterReceiver(managerReceiver);
      broadcastManager.registerReceiver(managerReceiver, filter);
    }

    String title = intent.getStringExtra(EXTRA + "TITLE");

    setNowPlayingText(title != null ? title : "");

    try
    {
      // The playlist then arrives through onPlaylistLoaded or onPlaylistExpanded, or the manager's
      // failure broadcast ends the wait.
      loadIntent.send();
    }
    catch (PendingIntent.CanceledException e)
    {
      // A cancelled load intent ends the wait at once, with the same error a manager failure
      // gives.
      autoStart = false;
      sendError(getString(R.string.error_no_playlist));
    }
  }

  /** The loaded track resumes or goes on; any other track is loaded and played. */
  private void play(int index)
  {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;

    if (item == null)
    {
      return;
    }

    // Same index, same uri and title, and a live player: a paused track resumes, and a playing or
    // preparing one is left alone rather than restarted. Comparing the item too catches a replaced
    // playlist whose index now points at a different track.
    if (player != null && state != PlaybackState.Stopped && playlist.isCurrentIndex(index) && item.isSameAs(currentItem))
    {
      if (state == PlaybackState.Paused)
      {
        player.start();
        setState(PlaybackState.Playing);
      }

      return;
    }

    playlist.setCurrentIndex(index);
    load();
  }

  /** Prepares the playlist's current track; it starts once prepared. */
  private void load()
  {
    // Released first, so a source that fails to open leaves no player behind and trackLoaded
    // false.
    releasePlayer();

    currentItem = playlist.getCurrentItem();

    if (currentItem == null)
    {
      setState(PlaybackState.Stopped);

      return;
    }

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);

    // The title and TRACK_CHANGED go out before the source opens, so screens show the new track
    // even if opening fails.
    setNowPlayingText(currentItem.title != null ? currentItem.title : "");
    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    setState(PlaybackState.Preparing);

    try
    {
      // Every non-asset type goes through the cache lookup, including LIVE_STREAM and M3U; without
      // a copy, they use the URL.
      String cachedPath = currentItem.isAsset() ? null : getCachedPath(currentItem.uri);

      streaming = false;

      if (currentItem.isAsset())
      {
        // Opened under the playlist's audio folder: folder "audio" and uri "a.mp3" give
        // "audio/a.mp3". The descriptor is closed after setDataSource, which keeps its own
        // reference to the file.
        AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);

        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      }
      else if (cachedPath != null)
      {
        player.setDataSource(cachedPath);
      }
      else
      {
        streaming = true;
        player.setDataSource(currentItem.uri);
      }

      // Nothing plays until onPrepared or onError runs. Both are called on the thread that created
      // the player, here the main thread.
      player.prepareAsync();
    }
    catch (Exception e)
    {
      // A source that cannot be opened at all is not retried.
      fail();
    }
  }

  /** The downloaded copy of a URL, when the cache holds one and its file is there. */
  static String getCachedPath(String uri)
  {
    // Only the map registered under this fixed file name is consulted, so entries recorded in any
    // other cache file are never played from here.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    String path = cache != null && cache.isInCache(uri) ? cache.getFilePath(uri) : null;

    // An entry whose file has been deleted counts as not cached, and the URL is streamed instead.
    return path != null && new File(path).isFile() ? path : null;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    trackLoaded = true;
    // A successful prepare clears the count, so each track gets its own MAX_RETRIES attempts.
    retryCount = 0;

    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  /** The end of a track advances by the playlist's repeat and shuffle modes, or stops at the end. */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
    {
      load();
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    // Each error reloads the same track. With MAX_RETRIES at 2, the first error makes the count 1,
    // the second makes it 2, and the third calls fail. Returning true keeps MediaPlayer from also
    // calling onCompletion.
    if (retryCount < MAX_RETRIES)
    {
      retryCount++;
      load();
    }
    else
    {
      fail();
    }

    return true;
  }

  private void fail()
  {
    // Read before the player is released, because the message names the track that failed.
    String title = currentItem != null ? currentItem.title : "";

    releasePlayer();
    setState(PlaybackState.Stopped);
    sendError(getString(R.string.unable_to_play_track, title));
  }

  private void pause()
  {
    // Only a playing track pauses; a preparing one keeps preparing and starts when ready.
    if (state == PlaybackState.Playing)
    {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop()
  {
    // Stopping also drops a download's play request that is still waiting.
    autoStart = false;

    releasePlayer();
    setState(PlaybackState.Stopped);
    // stopSelf ends the started service. Bound screens keep it alive until they unbind.
    stopSelf();
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }

    // Cleared even without a player, so position and duration return -1 after any release.
    trackLoaded = false;
  }

  private void setState(PlaybackState newState)
  {
    state = newState;

    // PLAYER_TYPE is always 0 from this service.
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", 0));

    if (newState == PlaybackState.Stopped)
    {
      // true removes the notification along with the foreground state.
      stopForeground(true);
    }
    else if (newState == PlaybackState.Paused)
    {
      // The notification stays, so a tap still leads back to the paused playlist.
      stopForeground(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NotificationIds.PLAYBACK, buildNotification());
    }
    else
    {
      // Preparing and Playing both hold the foreground. Calling it again with the same id
      // refreshes the icon and title.
      startForeground(NotificationIds.PLAYBACK, buildNotification());
    }
  }

  /** The notification opens the playlist's screen, or the app's first screen without an owner. */
  private Notification buildNotification()
  {
    // The owner class comes from the playlist, so a tap returns to the screen that handed the
    // playlist over.
    Intent open = playlist != null && playlist.ownerClassName != null
        ? new Intent().setClassName(this, playlist.ownerClassName)
        : getPackageManager().getLaunchIntentForPackage(getPackageName());

    open.putExtra("fromNotification", true);

    // Creating a channel that already exists is allowed, so this runs on every build.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          AppLabel.getLabel(this, AppLabel.getLabelId(this)), NotificationManager.IMPORTANCE_LOW));
    }

    // Request code 0 with FLAG_UPDATE_CURRENT makes each build refresh the extras of an existing
    // matching pending intent instead of adding a new one.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setContentText(playlist != null ? playlist.title : null)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(state != PlaybackState.Paused)
        .build();
  }

  private void setNowPlayingText(String text)
  {
    // Broadcasts only on a real change. Callers turn a null title into an empty string, since text
    // must not be null here.
    if (!text.equals(nowPlayingText))
    {
      nowPlayingText = text;

      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }
  }

  private void sendError(String message)
  {
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent)
  {
    // IntentFilter matching requires every category on the intent to be listed in the filter.
    // Receivers must therefore list CATEGORY_DEFAULT, as the manager filter in onPlayIntent does.
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastManager.sendBroadcast(intent);
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    // Swaps the playlist without reloading; the current track keeps playing until the next load.
    this.playlist = playlist;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public PlaybackState getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /** True while the current track comes from its URL, not from an asset or a downloaded copy. */
  public boolean isStreaming()
  {
    return streaming && state != PlaybackState.Stopped;
  }

  public boolean isTrackLoaded()
  {
    return trackLoaded;
  }

  /** Milliseconds, -1 when no track is loaded. */
  public int getCurrentPosition()
  {
    return trackLoaded ? player.getCurrentPosition() : -1;
  }

  /** Milliseconds, -1 when no track is loaded or its length is unknown. */
  public int getDuration()
  {
    return trackLoaded ? player.getDuration() : -1;
  }

  public void seekTo(int millis)
  {
    if (trackLoaded)
    {
      // The broadcast carries the requested position and goes out at once, before the player has
      // finished seeking.
      player.seekTo(millis);

      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }
  }

  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  /** False drops a finished download's play request that still waits for its playlist. */
  public void setAutoStart(boolean autoStart)
  {
    this.autoStart = autoStart;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  /** The mode applies to the held playlist; without one, getRepeatMode reports it. */
  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    this.repeatMode = repeatMode;

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    // Without a playlist, the mode reads as SEQUENTIAL.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
