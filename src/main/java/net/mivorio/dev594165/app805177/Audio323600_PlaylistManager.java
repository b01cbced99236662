/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * SharedPreferences, so the static status queries work without a running instance. The static
 * currentPlaylist is shared across requests: a successful LOAD sets it, EXPAND reads it and
 * replaces it with the expanded result, and SAVE writes it to a file, so EXPAND and SAVE depend on
 * an earlier LOAD or setCurrentPlaylist call. CANCEL intents are caught in onStartCommand on the
 * main thread, which flags volatile fields that the worker checks after its blocking calls.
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

public class Audio323600_PlaylistManager extends IntentService
{
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED     = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL does its work in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.action.CANCEL";

    /**
     * Missing resource id extras read as 0 in onHandleIntent.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev594165.app805177.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev594165.app805177.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev594165.app805177.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev594165.app805177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev594165.app805177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev594165.app805177.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev594165.app805177.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev594165.app805177.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev594165.app805177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the single "STATUS" key written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev594165.app805177.Audio323600.PlaylistManager";
	
	/**
	 * The worker thread assigns loader and expander, and the main thread reads them in
	 * onStartCommand and onDestroy to cancel them; volatile makes the assignments visible across
	 * the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true in this class, so any LOAD or EXPAND handled later by the same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so other classes can read it through getCurrentPlaylist even when no service instance
	 * exists.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that starts this service to perform action LOAD with the given
	 * filename and no maximum age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = null;
		
		ret = new Intent(ACTION_LOAD, null, context, Audio323600_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the maxAgeMillis > 0 test in loadPlaylist fail, so a saved playlist
		// is accepted whatever its timestamp.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(ret);
	}

	public Audio323600_PlaylistManager()
	{
		super("Audio323600_PlaylistManager");
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix()
	{
		return("net.mivorio.dev594165.app805177.Audio323600.PlaylistManager.");
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the current status. The status is kept in a setting, so it can be
	 * queried even if no instance of this class exists.
	 * 
	 * @param context for accessing the setting. Can't be null.
	 * @return the status from the setting
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been stored yet. valueOf throws on a name that is not a
		// PlaylistStatus constant, but setStatus only ever stores name() values.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) && settings.contains("STATUS"))
		{
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}

		return(ret);
	}
	
	/**
	 * @return whether the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio323600_PlaylistManager.getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio323600_PlaylistManager.getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return whether the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio323600_PlaylistManager.getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Attaches the current status name, such as ERROR_SAVING or CANCELLED_EXPANDING, so receivers
	 * can tell which step failed; null identifiers are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns a playlist only if the file opens, the loader was neither cancelled nor failed, and
	 * the saved copy is within maxAgeMillis. If the loader is cancelled or fails without an
	 * exception, the method returns null and leaves the status untouched, still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before open so the time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long delta = now - loader.savedTimeMillis;
					
					// For example, with a one-day limit of 86,400,000 ms and a copy saved two days
					// ago, delta is 172,800,000, so the result is STALE and null. A negative
					// delta, meaning a saved time in the future, is also treated as stale.
					if ((maxAgeMillis > 0) && ((delta < 0) || (delta > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch (FileNotFoundException exception)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(ret);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a missing playlist produces ERROR_SAVING and an error
		// broadcast without any write.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onStartCommand can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call from elsewhere sees the new value as
		// soon as this returns.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
    public void onCreate()
    {
		super.onCreate();
		// Must be set before any broadcast; IntentService calls onCreate before it hands intents
		// to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy()
    {
		// just in case the loader is still running...
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (loader != null)
    		{
            	if (loader.isPending() || loader.isRunning())
            	{
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
    		}
    	}
    	
    	if (expander != null)
    	{
        	if (expander.isPending() || expander.isRunning())
        	{
        		expander.cancel();
        	}
		}
		
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// This runs on the main thread while onHandleIntent may be blocked on the worker thread,
    	// so a CANCEL takes effect at once instead of waiting in the queue. The intent is still
    	// passed to super, where it gets queued and reaches onHandleIntent as a no-op.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		// just in case the loader is still running...
    		if (loader != null)
    		{
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
	    	if (expander != null)
	    	{
	        	expander.cancel();
			}
	    	
    		// Leads to onDestroy, which tries once more to cancel whichever loader or expander is
    		// still pending or running.
    		stopSelf();
    	}
    	
    	return(super.onStartCommand(intent, flags, startId));
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = null;
					
					playlist = loadPlaylist(filename, maxAgeMillis);
			    	
			    	// Checked before the result, so a playlist that finished loading after a
			    	// cancel was requested is dropped and not published.
			    	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			    	}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent out = null;
							out = new Intent();
							out.setAction(BROADCAST_PLAYLIST_LOADED);
							out.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on a successful load; a failed or cancelled LOAD keeps
							// the previous playlist.
							Audio323600_PlaylistManager.currentPlaylist = playlist;
							out.putExtra(EXTRA_FILENAME, filename);
							out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(out);
						}
					}
					else
					{
						Intent out = null;
						out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without throwing.
						out.putExtra(EXTRA_STATUS, status.name());
						out.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(out);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				boolean saveAfterExpanding = false;
				final String playlistId;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio323600_PlaylistManager.currentPlaylist;

				if (playlist != null)
				{
					// A missing id stays 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename        = intent.getStringExtra(EXTRA_FILENAME);
					
					playlistId = playlist.id;
					
					// A null filename passes this test too; savePlaylist then turns it into
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expanded = null;
					
			    	// A CANCEL that arrived before this request began skips expansion completely.
			    	if (cancelled)
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
			    	}
			    	else if (playlist != null)
			    	{
						Resources resources = getResources();

						if (resources != null)
						{
							// create the expander mechanism here so that
							// onDestroy() can stop it
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null)
							{
		
				    			String[] files              = resources.getStringArray(filesResId);
				    			String[] titles             = resources.getStringArray(titlesResId);
				    			String[] descriptions       = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes         = resources.getStringArray(trackTypesResId);
				    			expander.creator      = playlist.creator;
				    			expander.copyright   = playlist.copyright;
				    			expander.description = playlist.description;
				    			expander.imageUri       = playlist.imageUri;
				    		
				    			// call the blocking expansion mechanism
				    			expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
			    	}

			    	// A cancel that interrupted expansion wins over any partly built result.
			    	if ((expander != null) && expander.isCancelled())
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			    	}
			    	else if (expanded != null)
			    	{
			    		setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist becomes the expanded playlist, so a later SAVE or EXPAND
						// works from it.
						AudioService.onPlaylistExpanded(expanded);
			    		
			    		if (expanded != null)
			    		{
			    			Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio323600_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    					broadcastManager.sendBroadcast(broadcast);
			    		}
				    	
			    		if (saveAfterExpanding)
					    {
				    		// savePlaylist replaces the stored EXPANDED status with SAVED or
				    		// ERROR_SAVING after the expanded broadcast has already gone out.
				    		savePlaylist(expanded, filename);
					    }
			    	}
			    	else if (!cancelled)
			    	{
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
			    	}
				}
				else
				{
					// EXPAND without a current playlist fails with no playlist id in the
					// broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the last LOAD or EXPAND left in currentPlaylist; null gives
				// ERROR_SAVING.
				final Playlist playlist = Audio323600_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
}
