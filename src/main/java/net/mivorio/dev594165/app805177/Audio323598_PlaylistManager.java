/*
 * Runs playlist work on the background worker thread of an Android IntentService. Load, expand and
 * save requests arrive as intents, and each outcome is announced through local broadcasts. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers in other components can ask whether loading, expanding or saving is under way. The last
 * loaded or expanded playlist is kept in a static field, and the expand action builds on it. A
 * cancel intent is caught in onStartCommand on the main thread, and the worker then checks the
 * shared volatile flags and the loader and expander states.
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

public class Audio323598_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each short-lived service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent still uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio323598_PlaylistManager() {
        super("Audio323598_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio323598_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev594165.app805177.Audio323598.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "net.mivorio.dev594165.app805177.PlaylistManager.extra.";
    }

    /**
     * Returns the playlist only when the file opens and is new enough, and then also hands it to
     * AudioService; in every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.open(Audio323598_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from the time taken before open, so time spent reading
                    // does not count toward it.
                    long age = now - loader.savedTimeMillis;
                    // For example, with a one-day limit a file saved 2 hours ago is FRESH and one
                    // saved 30 hours ago is STALE; a saved time later than now gives a negative
                    // age and counts as STALE unless the limit is 0 or less.
                    if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                        playlist = loader.createPlaylist(Audio323598_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component holding a context can see the
     * worker's progress; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "net.mivorio.dev594165.app805177.Audio323598.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The status extra is taken from the field, so callers set the failure status before calling
     * this; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null)
            localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the loader starts keeps onDestroy from marking this loader
        // cancelled part way through a write.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(Audio323598_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "net.mivorio.dev594165.app805177.Audio323598.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Only the EXPANDING value counts here, unlike isLoading and isSaving, which also accept other
     * values.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, because expansion builds a playlist that is then published like a
     * loaded one.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, since an expand request may end by saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process, so receivers register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; in any other state a
        // pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Persisting LOADING first lets isLoading report true for the whole load,
                // including the filename check below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                final long maxAgeInMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                // A cancel can arrive while loadPlaylist runs, so the flags and the loader and
                // expander states are checked only after it returns, and any of them turns the
                // result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status extra carries the reason left by loadPlaylist, such as NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                        localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced just before the broadcast, so a
							// receiver calling getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
                            localIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                            localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion starts from the current playlist and grows it from four string-array
                // resources named by id in the intent extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // An empty filename turns off saving after expansion even if the flag is set;
                    // a null filename with the flag set reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(savePlaylistFilename) ? false : intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the source's id and title, and
                                // description, image, creator and link are copied over, so only
                                // the track list is rebuilt from the parallel arrays of files,
                                // titles, descriptions and track types.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] contents = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = playlist.description;
                                    expander.imageUri = playlist.imageUri;
                                    expander.creator = playlist.creator;
                                    expander.link = playlist.link;
                                    playlist = expander.expand(contents, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand while expand ran,
                    // so this check follows the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            // Saving comes after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, savePlaylistFilename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE always writes the current static playlist; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String savePlaylistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                savePlaylist(playlist, savePlaylistFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work that the
     * worker thread is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Once set, this flag stays true for the life of this service instance.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, so onDestroy runs its own cancellation checks as well.
            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, where the CANCEL branch has nothing
        // left to do.
        return super.onStartCommand(intent, flags, startId);
    }
}
