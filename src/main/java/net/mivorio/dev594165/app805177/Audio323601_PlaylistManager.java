/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences, so the static helpers such as readStatus can check
 * progress from any context. The outcome of each request goes out as a local broadcast. A loaded
 * or expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE requests
 * read it from there, so expanding needs an earlier load or a call to setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
 */
package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist.
 * Maintains the status of the playlist: Unknown, Loading, Fresh, Stale, Expanding, Expanded, ErrorLoading, ErrorExpanding, etc.
 * Sends broadcasts on the outcome of each request.
 */
public class Audio323601_PlaylistManager extends IntentService {
    /**
     * Root for the action and broadcast strings; EXTRA_PREFIX uses a different, shorter root, so
     * extras do not share this prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev594165.app805177.Audio323601.PlaylistManager.";
    }

    /**
     * Preference key under which setStatus stores the enum name, which readStatus parses back with
     * valueOf.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = "net.mivorio.dev594165.app805177.Audio323601.PlaylistManager";
    private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app805177.PlaylistManager.extra.";

    /**
     * EXPAND reads four string-array resource IDs from these extras, each defaulting to 0 when
     * absent.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Always puts a max age of 0, which overrides the one-day default that onHandleIntent uses
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio323601_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A maximum age of 0 means the playlist is never considered stale
        return intent;
    }
    /**
     * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; when the loader
     * reports cancelled or failed without throwing, null comes back and the status is left as the
     * caller set it. The loader is stored in the field so onStartCommand and onDestroy can cancel
     * it while open runs.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMsecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        PlaylistStatus newStatus;
        try {
            // Taken before open, so the age is measured from the request and not from the end of
            // reading.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, loadFilename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return playlist;

            long playlistAge = now - playlistLoader.savedTimeMillis;
            // Checked only for a positive limit. Example: a playlist saved 25 hours ago with the
            // one-day default gives an age above 86,400,000 ms, so it is STALE. A negative age,
            // meaning the saved time is later than now, is also stale.
            if (maxAgeMsecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMsecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told first; the caller then stores currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException ex) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper while the service is not running; it returns whatever status was written
     * last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by CANCEL; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives each service instance and carries a playlist from one request to the
     * next.
     */
    private static Playlist currentPlaylist;

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Missing preferences or a missing key give UNKNOWN; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null || !sp.contains(STATUS)) return status;

        status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Audio323601_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio323601_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is cancelled
        // by setting its state directly, and an expansion through cancel().
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request. The CANCEL intent is still passed on
     * to the queue, where onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a playlist older than one day counts as stale.
                final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist playlist;
                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }
                playlist = loadPlaylist(loadFilename, maxAgeMsecs);
                // Any cancellation discards even a playlist that loaded successfully. The expander
                // is checked too, so an expansion cancelled earlier in this instance also counts.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Offer notice that the playlist has been loaded
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Also save for later access by client
                        currentPlaylist = playlist;

                        // Include loaded filename and loaded playlist-ID
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send broadcast
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Offer notice that the playlist has not been loaded
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Include status of attempted load and the filename
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, loadFilename);

                    // Send broadcast
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the most recently loaded or expanded playlist
                Playlist playlist2expand = currentPlaylist;
                if (playlist2expand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;

                // Captured before expanding so error broadcasts can name the source playlist.
                final String expandFilename = playlist2expand.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty;
                // savePlaylist then rejects a null filename with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Cancelled before starting: expanded stays null, and the !cancelled test below
                // stops a second error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2expand.id);
                }
                else if (playlist2expand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist2expand.id, playlist2expand.title);
                        if (playlistExpander != null) {
                            // Each ID must name a string-array resource, or getStringArray throws
                            // Resources.NotFoundException.
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the source metadata so the expanded playlist keeps its
                            // description, category, creator and image.
                            playlistExpander.description = playlist2expand.description;
                            playlistExpander.category = playlist2expand.category;
                            playlistExpander.creator = playlist2expand.creator;
                            playlistExpander.imageUri = playlist2expand.imageUri;
                            expanded = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel() sent from onStartCommand during expand; the expander is null
                // only when getResources returned null.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // Offer notice that the playlist has been expanded
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Also save for later access by client
                            currentPlaylist = expanded;

                            // Include the expanded playlist-ID
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            // Send broadcast
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Runs after the expanded broadcast, so clients see EXPANDED before SAVED,
                        // and the status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) savePlaylist(expanded, saveFilename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before anything else so that onDestroy does not cancel the loader
                // that writes the file.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist2Save = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist2Save, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Uses a PlaylistLoader built from the playlist as the writer and keeps it in the field. The
     * save succeeds only when save returns without an IOException; a null playlist or a null or
     * empty filename skips writing and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist2Save, String saveFilename) {
        boolean saved = false;
        if (playlist2Save != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist2Save);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, saveFilename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (saved) {
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * Updates the field and the stored copy; commit writes synchronously, so readStatus in another
     * context sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name()).commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the status first; the filename and ID
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * For clients that receive a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast and need the
     * playlist itself.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE then use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
