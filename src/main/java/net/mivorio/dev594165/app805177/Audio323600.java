/*
 * Shows a playlist in a RecyclerView and plays a tapped row through a bound AudioService. In
 * onCreate the playlist is either built in place from four resource arrays or requested from
 * Audio323600_PlaylistManager. The manager's broadcasts reach PlaylistManagerReceiver between
 * onStart and onStop, a NOT_LOADED reply leads to an expansion request, and onStop hands the
 * playlist back for saving. Track info uses two managed dialogs: the context item sets pendingItem
 * and shows dialog 3, whose onPrepareDialog starts one of three lookups, and the result fills the
 * trackInfo fields that dialog 2 shows. Those fields, pendingItem and the dialog flag survive
 * recreation through the saved Bundle.
 */
package net.mivorio.dev594165.app805177;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen without a controls bar: a row tap plays the track, and the row's context menu
 * shows its track info. The playlist comes from Audio323600_PlaylistManager.
 */
public class Audio323600 extends MivorioActivity implements AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * Name of the playlist file in the manager's requests; load, expand and save all use it, so
     * they work on the same file.
     */
    private static final String PLAYLIST_FILE = "Audio323600_playlist.json";
    private static final String PLAYLIST_NAME = "Audio323600/playlist_805177_594165_323600";
    /**
     * Prefix of every extra key sent to the manager, e.g. EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev594165.app805177.PlaylistManager.extra.";

    /**
     * Scroll offset of dialog 2's ScrollView. It is saved only while that dialog is up, restored
     * with a default of 0, and set back to 0 by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * The strings dialog 2 shows. An empty or null value hides its section, except the title,
     * which falls back to a placeholder text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending; it is saved in the
     * Bundle, and dialog 3's preparation reads it to choose the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * The URL of the last live stream whose status page gave no figures; it is not asked again.
     * Written from the lookup's callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo's showDialog(2) until the dialog's OK button or cancel clears it;
     * onCreate uses it to choose the max age.
     */
    boolean showingTrackInfo;

    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Result of Playlist.isExpandable for this screen's arrays. When true the playlist goes
     * through the manager and onStop saves it; when false onCreate builds it and nothing saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind, so onStart binds again
     * after each stop.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered with localBroadcastManager, i.e. from onStart to onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recycler;
    private Playlist playlist;
    /**
     * Null until the connection arrives, so onTrackClick ignores taps before then.
     */
    private AudioService audioService;
    /**
     * The inflated view of dialog 2. It stays null until that dialog is first created, and
     * fillTrackInfoFields checks for that.
     */
    private View trackInfoView;
    /**
     * Static, so all instances of this screen share one object.
     */
    private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the playlist from the manager's
     * shared slot, NOT_LOADED asks for an expansion, and SAVED and ERROR reach no branch, so they
     * change nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built the same way as in onStart, so the action names compared here match the ones
            // registered.
            String prefix = Audio323600_PlaylistManager.getActionPrefix() + "broadcast.";

            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedPlaylist = Audio323600_PlaylistManager.getCurrentPlaylist();

                // An empty slot leaves the shown playlist as it was.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshList();
                }
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is cast and kept for play
            // requests.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both are cleared, so taps that arrive before a rebind are ignored.
            serviceBound = false;
            audioService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered through this manager only get broadcasts sent within this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio323600_activity_title);

        // The adapter is set later by refreshList, once a playlist exists.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // True when a restored pendingItem shows that a lookup was under way.
        boolean getTrackInfo = false;

        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // A missing Bundle key gives false, null or the default 0, which matches the case
            // where nothing was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Decides which of the two paths below runs, and later whether onStop saves.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio323600_track_types, R.array.Audio323600_track_files);

        // A load or expansion still running (after a configuration change) replies to the receiver
        // registered in onStart.
        if (!Audio323600_PlaylistManager.isLoadingOrExpanding(this)) {
            // The max age sent is 0 while info is shown or fetched, and otherwise
            // DateUtils.DAY_IN_MILLIS, i.e. 86,400,000 ms; it goes to the manager as the
            // MAX_AGE_MILLISECS extra.
            if (playlistExpandable) {
                // 0 is used while track info is shown or being fetched.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Without expansion the playlist is built at once on the main thread, named and
                // owned like the expanded one, and never goes through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = PLAYLIST_NAME;

                // The settings that follow go on the expander that addTracks returns, not
                // necessarily on the first one.
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio323600_track_files,
                        R.array.Audio323600_track_titles, R.array.Audio323600_track_descriptions, R.array.Audio323600_track_types);

                filledExpander.source = Playlist.Source.AUTOMATIC;
                filledExpander.ownerClassName = getClass().getName();

                // Shown at once, because no broadcast will arrive for this path.
                playlist = filledExpander.build();

                refreshList();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            // The intent names AudioService explicitly; BIND_AUTO_CREATE creates the service if it
            // is not already running.
            Intent intent = new Intent("net.mivorio.dev594165.app805177.audio.action.START", null, this, AudioService.class);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Guarded so a repeated onStart without a stop in between does not register a second
        // receiver.
        if (playlistReceiver == null) {
            String prefix = Audio323600_PlaylistManager.getActionPrefix() + "broadcast.";
            // SAVED and ERROR are registered too, but the receiver acts only on the other three.
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");

            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_SAVED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            // The manager sends every broadcast with this category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // The playlist is handed over for saving before the receiver is removed, so its SAVED
        // reply arrives with nobody listening here.
        super.onStop();

        // Saving is skipped while the manager is already saving (or expanding and then saving).
        if (playlistExpandable && playlist != null && !Audio323600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (serviceBound) {
            // onServiceDisconnected is not called for a normal unbind, so the flag is cleared
            // here.
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (playlistReceiver != null) {
            // Set back to null so the next onStart registers a new receiver.
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only a lookup started by dialog 3 is cancelled here; its callback is not waited for.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when pending, so a restored null means no lookup was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved even when null, so a recreated activity keeps the stream it should not ask again.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live offset is read from the view only while dialog 2 is up; otherwise the key is
        // left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        // All five strings are saved, even when no dialog is up, so a dialog 2 restored with the
        // activity can fill itself again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Asks the manager to load this screen's playlist file; the receiver handles the reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio323600_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                Audio323600_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The manager receives maxAgeMillis as a long; onCreate sends 0 or one day.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts an empty playlist with this screen's name into the manager's slot, then asks the manager
     * to fill it from the four resource arrays and save it.
     */
    private void expandPlaylist() {
        // The intent is built with the application context, while the playlist below gets the
        // activity.
        Intent intent = new Intent(Audio323600_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio323600_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = PLAYLIST_NAME;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.ownerClassName = getClass().getName();

        // Set before startService, so the slot already holds the empty playlist when the request
        // reaches the manager.
        Audio323600_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio323600_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio323600_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio323600_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio323600_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // This flag makes the manager also save the expanded playlist to PLAYLIST_FILE.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    /**
     * The manager saves the playlist from its shared slot, so the slot is filled first.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(Audio323600_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                Audio323600_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);

        Audio323600_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshList() {
        // refreshList can run on every LOADED or EXPANDED reply, so the adapter is made only once.
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

        if (adapter == null) {
            // The activity is passed as context and as both row listeners, and the row layout is
            // specific to this screen.
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323600));
        } else {
            // Later replies just hand the new playlist to the existing adapter.
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Nothing plays before the
     * service is bound.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0 || playlist == null || audioService == null) {
            return;
        }

        // The index is set before the playlist is handed over, so the service receives it already
        // pointing at the tapped track.
        playlist.setCurrentIndex(position);

        audioService.setPlaylist(playlist);
        // The retry count of the new play is reset to 0.
        audioService.retryCount = 0;

        // The play action comes from the service; the TRACK_INDEX extra repeats the tapped
        // position, e.g. row 3 sends 3.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);

        intent.putExtra("net.mivorio.dev594165.app805177.extra.TRACK_INDEX", position);

        startService(intent);
    }

    /**
     * The item id carries the track index; group 6 is track info.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Invalid indexes and missing items add no menu entry, so no header shows either.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 marks the entry and the item id carries the index; for example, row 4
                // adds an item with id 4, which onContextItemSelected turns back into track 4.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of any other group go to the default handling.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }

        if (playlist != null) {
            // The item id is the track index that onCreateTrackMenu stored.
            AudioItem audioItem = playlist.getItem(item.getItemId());

            if (audioItem != null) {
                // The lookup started for dialog 3 reads pendingItem, so it is set before showDialog.
                pendingItem = audioItem;
                showDialog(3);
            }
        }

        // Group 6 is always consumed, even when the playlist or item has gone in the meantime.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. Its view is kept for filling and for the scroll offset.
            case 2:
                // Inflated without a parent, because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a recreation afterwards
                                // does not think dialog 2 is still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Progress shown while the track info is fetched. Cancelling stops the lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookups report no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            // cancel(true) may also interrupt the running lookup.
                            infoTask.cancel(true);
                        }

                        // pendingItem is cleared before the dialog is dropped, so a later save
                        // records no pending lookup.
                        resetTrackInfo();
                        // removeDialog instead of dismiss, so the next showDialog(3) builds the
                        // dialog again and its preparation starts a new lookup.
                        removeDialog(3);
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Runs on every showDialog(2) and on restore, using the strings already stored in the
            // fields.
            fillTrackInfoFields();
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem: a live stream's status page, an asset's
            // tags through its file descriptor, or another track's tags from its URL.
            final AudioItem item = pendingItem;

            // Dialog 3 can be prepared without a pending item when it is restored after a lookup
            // has already ended.
            if (item == null) {
                // Nothing is pending, e.g. after a finished lookup.
                handler.post(new UnableToGetInfoRunnable(this));
            } else if (item.trackType.isLiveStream()) {
                // A stream whose status page failed last time is not asked again.
                if (isNewHtmlSource(item.uri)) {
                    // The listener gets the activity and the item so it can report the result.
                    HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new TrackLookupListener(this, item));

                    infoTask = htmlTask;
                    // The task's URL is the stream's uri.
                    htmlTask.execute(new String[]{item.uri});
                } else {
                    // With an empty result showTrackInfo shows only the item's title and
                    // description.
                    showTrackInfo(item, SearchResult.empty());
                }
            } else if (item.isAsset()) {
                try {
                    // Assets lie under the playlist's audio folder when it has one.
                    String audioFolder = playlist != null ? playlist.audioFolder : null;
                    // For example, audioFolder "music" and uri "a.mp3" give "music/a.mp3", while a
                    // null or empty folder leaves "a.mp3".
                    String fileName = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri;
                    // openFd throws IOException, for instance for a compressed asset, and the
                    // catch below handles it.
                    AssetFileDescriptor afd = getAssets().openFd(fileName);
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new TrackInfoCallback(this, item));

                    infoTask = assetTask;
                    // The task closes afd when it finishes, so it is not closed here.
                    assetTask.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    // An asset that cannot be opened still shows its title and description.
                    resetTrackInfo();
                    // Posted, so the dialog is shown after the current preparation of dialog 3 has
                    // returned.
                    handler.post(new ShowTrackInfoRunnable(this, item));
                }
            } else {
                // The remaining case is a non-live track that is not an asset; its uri goes to the
                // lookup as a URL.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new TrackInfoCallback(this, item));

                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Ends the pending lookup, so a recreation from here on does not restart it.
     */
    void resetTrackInfo() {
        // Also called from showTrackInfo and the cancel handler, so a finished or dropped lookup
        // is forgotten in the same way.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New info always starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo strings into dialog 2's view, hiding each empty section. Does nothing
     * before dialog 2 has been created.
     */
    void fillTrackInfoFields() {
        if (trackInfoView == null) {
            return;
        }

        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        // A null or empty title shows the track_has_no_title text instead of hiding the title.
        titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

        showTrackInfoSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showTrackInfoSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showTrackInfoSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        showTrackInfoSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showTrackInfoSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);

        // The scroll is posted because scrollTo does nothing until the view has been laid out with
        // its content.
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showTrackInfoSection(String text, int headingId, int lineId, int textId) {
        // For example, null or "" hides the heading, line and text of a section, and "1999" shows
        // all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        TextView textView = (TextView) trackInfoView.findViewById(textId);

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        // The text is set even when the section is hidden, so no earlier value stays in it.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a live stream's lookup result in dialog 2. A null or empty result shows only the
     * title and description; otherwise the song title follows the item's title after a blank line,
     * and the status figures fill the Shoutcast section. Posted, so it may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final SearchResult result) {
        // Cleared at once on the calling thread, before the posted part runs.
        resetTrackInfo();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed so it is built fresh for the next lookup.
                removeDialog(3);

                String separator = System.getProperty("line.separator");

                // For example, title "Station" with song "Song" becomes "Station", two line
                // separators, then "Song"; an empty song title leaves just "Station".
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";

                if (result != null && result != SearchResult.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle += separator + separator + result.getSongTitle();
                    }

                    // Five lines: online state (status 0 is offline), current and unique
                    // listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }

                // A stream lookup has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // The scroll offset is reset and the flag set before showDialog(2), so its
                // preparation starts at the top and a save during display records the dialog as
                // open.
                prepareTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * A null url never counts as new.
     */
    private boolean isNewHtmlSource(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
