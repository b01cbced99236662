/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts that carry the filename, the playlist id or
 * the status name. The latest status is kept in a volatile field and also written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A loaded or expanded playlist becomes the static currentPlaylist, which a later save
 * action writes out. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running loader or expander while onHandleIntent is still busy.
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

public class Audio323599_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev594165.app805177.Audio323599.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app805177.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS_NAME = "net.mivorio.dev594165.app805177.Audio323599.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so every instance shares the playlist and it outlives onDestroy for as long as the
	 * process lives. It is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so it affects whatever work this service
	 * instance still runs.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Audio323599_PlaylistManager() {
		super(Audio323599_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
	 * saved copy that opens is used.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio323599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		final long maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the saved copy is young enough. A STALE copy, a missing file
	 * (NOT_FOUND) or a read error (ERROR_LOADING) all yield null. For example, with
	 * maxAgeMillisecs at one day and a copy saved two days ago, age is 172,800,000 ms, above
	 * 86,400,000, so the status becomes STALE and null is returned. If open leaves the loader
	 * cancelled or failed without throwing, no status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.savedTimeMillis;
					// A saved copy older than maxAgeMillisecs (when positive) is not used
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (newStatus != null) setStatus(newStatus);
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * name, as setStatus writes it, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field, so callers must set the failure status first. The filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field, then persists the name with commit, which writes synchronously. A static
	 * status check made after this returns therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading, and isSaving below also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish. Otherwise pending or running load work is marked CANCELLED, and a busy expander
		// is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. Each branch sets a working status
		// first, so the static checks report it while the work runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; newLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the result: a cancel flag on the service, the loader or
				// the expander ends as CANCELLED_LOADING, even if a playlist was returned.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id); 
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String currentPlaylistId = null;
				// Expanding works on the current playlist. With none, the final else branch
				// reports ERROR_EXPANDING with no ids.
				if (playlistToExpand != null) {
					currentPlaylistId = playlistToExpand.id;
					// These four ids name string arrays that are handed to expand together: files,
					// titles, descriptions, track types.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save may still be attempted, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the current playlist's id and title, and its
							// description, image URI, creator and link are copied onto it before
							// expanding.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = res.getStringArray(playlistFilesResId);
								final String[] titles = res.getStringArray(playlistTitlesResId);
								final String[] descriptions = res.getStringArray(playlistDescriptionsResId);
								final String[] trackTypes = res.getStringArray(playlistTrackTypesResId);
								expander.description = playlistToExpand.description;
								expander.imageUri = playlistToExpand.imageUri;
								expander.creator = playlistToExpand.creator;
								expander.link = playlistToExpand.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over a built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so a later
							// ACTION_SAVE also writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The status then moves from EXPANDED to SAVING, and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. It saves whatever
				// currentPlaylist holds, which may be null.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * takes effect while onHandleIntent is busy. It flags the service, cancels the loader and
	 * expander, and stops the service. The intent is still passed to the superclass, and
	 * onHandleIntent does nothing for it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
