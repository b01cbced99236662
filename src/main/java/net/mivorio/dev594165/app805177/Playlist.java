/*
 * Models an ordered track list with a current index and an optional shuffled play order, together
 * with its builder and its JSON storage. PlaylistExpander collects AudioItems from resource arrays
 * or strings and inlines M3U listings read from assets or over HTTP. build then turns them into a
 * Playlist whose folder and owner class come from the id. next and previous walk play positions
 * through indexAt, which maps a position to a list index and rebuilds the shuffle order when it is
 * missing or stale. PlaylistLoader writes a Playlist as UTF-8 JSON into the app's files directory
 * and reads it back. A static application context, taken from the first caller that passes one,
 * lets expansion open assets later.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with a current index and a play order. The list order
 * never changes; shuffle only changes the order next and previous follow. The id is the screen's
 * playlist name, for example "Audio323598/playlist_805177_594165_323598", and the part before the
 * last '/' is the asset folder its tracks and M3U listings are read from.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { AUTOMATIC }

    /** MANUAL is a user's next; TRACK_ENDED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The application context, for M3U listings in the assets when a manager expands. */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String description;
    public String imageUri;
    public String creator;
    public String link;
    public String copyright;
    public String category;
    public String ownerClassName;
    public String audioFolder;
    public Source source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * The list order. Only build and fromJson add to it, and nothing in this class removes items.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex takes any value, and the getters check the range.
     */
    private int currentIndex = -1;
    /**
     * The play order under SHUFFLE: order[position] is a list index. indexAt builds it lazily and
     * rebuilds it when its length no longer matches the item count.
     */
    private int[] order;

    private static void remember(Context context) {
        // Only the first non-null context is kept. Its application context is preferred so that no
        // activity is held, and the given context is the fallback when that is null.
        if (context != null && appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /** "Audio323598/playlist_1" gives "Audio323598"; a name without '/' has no folder. */
    private static String folderOf(String name) {
        int slash = name == null ? -1 : name.lastIndexOf('/');
        // slash > 0 also rejects a leading '/', so "/x" has no folder; a null name gives null.
        return slash > 0 ? name.substring(0, slash) : null;
    }

    /** True when an entry of the arrays is a playlist source (an M3U listing) to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // When the types array is shorter than files, the extra files are parsed with a null
            // type.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    /** Called before each comparison; matches always reads both playlists afresh, so there is nothing to reset. */
    public static void beginSync() {
    }

    public int getTrackCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: an index outside the list makes getCurrentItem return null and
        // position() return -1.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which isSameAs holds, or -1.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone; two playlists with the same id but different tracks still
        // count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks and the same current index. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other)
                && signature().equals(((Playlist) other).signature());
    }

    private String signature() {
        // The current index comes first, then each uri and title on its own line. A change of
        // index, order, uri or title changes the signature; other track fields do not.
        StringBuilder text = new StringBuilder().append(currentIndex);
        for (AudioItem item : items) text.append('\n').append(item.uri).append('\n').append(item.title);
        return text.toString();
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares uri lists in play order; under SHUFFLE this may build a fresh order on either
        // playlist.
        return other != null && playOrder().equals(other.playOrder());
    }

    private List<String> playOrder() {
        List<String> uris = new ArrayList<>();
        // Each position maps through indexAt, so the list follows the shuffle when SHUFFLE is on.
        for (int position = 0; position < items.size(); position++) uris.add(items.get(indexAt(position)).uri);
        return uris;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) indexes.add(i);
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), so the value currentIndex is removed rather
            // than the element at that position. Example: with 4 items, current 2 and a shuffle of
            // [3,2,0,1], the order becomes [2,3,0,1], and the next call to next goes to 3.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
    }

    private int indexAt(int position) {
        // In SEQUENTIAL mode position and index are the same, and any order array is kept but not
        // used.
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        // A missing or stale order is rebuilt here, so switching shuffleMode to SHUFFLE needs no
        // explicit shuffle call; the rebuild puts the current track first.
        if (order == null || order.length != items.size()) shuffle();
        return order[position];
    }

    /** The current track's place in the play order, -1 when there is none. */
    private int position() {
        // A linear scan; when the current index is not valid, the loop condition ends it at once
        // and -1 is returned.
        for (int position = 0; isValidIndex(currentIndex) && position < items.size(); position++) {
            if (indexAt(position) == currentIndex) return position;
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order. A track that ended is repeated under ONE_TRACK;
     * past the last track ALL_TRACKS starts again and OFF returns false, keeping the index.
     */
    public boolean next(AdvanceReason reason) {
        // Under ONE_TRACK an ended track keeps its index, and true tells the caller to play it
        // again; a MANUAL next ignores ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, position() is -1, so next starts at play position 0.
        int position = position() + 1;
        if (position >= items.size()) {
            // Past the end only ALL_TRACKS wraps, and an empty list always returns false. Example:
            // with 3 tracks and the current one at position 2, OFF returns false and ALL_TRACKS
            // goes to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before; before the first, ALL_TRACKS goes to the last and OFF returns false. */
    public boolean previous() {
        // With no current track this gives -2. previous then jumps to the last position under
        // ALL_TRACKS and returns false under the other modes; ONE_TRACK acts like OFF here.
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private static String name(Enum<?> value) {
        // A null result makes put leave the key out, and text and isNull later read a missing key
        // as null.
        return value != null ? value.name() : null;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both read back as null and
        // not as the string "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        // Every field except state is saved, so a reloaded playlist starts in the default Stopped
        // state.
        JSONObject json = new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("imageUri", imageUri).put("creator", creator).put("link", link).put("copyright", copyright)
                .put("category", category).put("ownerClassName", ownerClassName).put("audioFolder", audioFolder)
                .put("source", name(source)).put("repeatMode", name(repeatMode)).put("shuffleMode", name(shuffleMode))
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // Each track stores only uri, title, description, artist, album, year and the name of
            // its trackType.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("trackType", item.trackType.name()));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = text(json, "id");
        playlist.title = text(json, "title");
        playlist.description = text(json, "description");
        playlist.imageUri = text(json, "imageUri");
        playlist.creator = text(json, "creator");
        playlist.link = text(json, "link");
        playlist.copyright = text(json, "copyright");
        playlist.category = text(json, "category");
        playlist.ownerClassName = text(json, "ownerClassName");
        playlist.audioFolder = text(json, "audioFolder");
        // valueOf throws IllegalArgumentException on an unknown name. It is rethrown as
        // JSONException, so callers see one error type for bad content.
        try {
            playlist.source = json.isNull("source") ? null : Source.valueOf(json.getString("source"));
            // A missing repeatMode or shuffleMode falls back to OFF or SEQUENTIAL.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // The tracks array is required; getJSONArray throws JSONException when it is absent.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // trackType must hold a TrackType name; getString throws when it is missing.
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown constant: " + e.getMessage());
        }
        // The index is restored as stored, with no check against the number of tracks read.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    private static String readAll(InputStream in) throws IOException {
        // The stream is always closed, also when reading fails, so callers can pass a freshly
        // opened stream without closing it themselves.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist: screens fill it from their four resource arrays (addTracks), managers from
     * the arrays' strings (expand). An M3U entry expands into the tracks it lists. Expansion blocks;
     * cancel may be called from another thread and stops it.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        /**
         * Used as the id when id is null, both for the built playlist and for finding the folder
         * of asset listings.
         */
        public String name;
        public String description;
        public String imageUri;
        public String creator;
        public String link;
        public String copyright;
        public String category;
        public String ownerClassName;
        public Source source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        /**
         * Tracks gathered over any number of addTracks and expand calls, in call order; build
         * copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The first expand sets started, so isPending stays false after expansion ends; running
         * covers only the duration of one expand call.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set by a missing resource array or a listing read error and never cleared, so build
         * keeps returning null for this expander.
         */
        private volatile boolean failed;
        /**
         * cancel may come from another thread; volatile lets the expand loop and addListing see it
         * between entries and between lines.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** A missing array makes build return null. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            Resources resources = context.getResources();
            try {
                return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                        resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            } catch (Resources.NotFoundException e) {
                failed = true;
                return this;
            }
        }

        /** An M3U listing that cannot be read makes build return null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // expand never resets failed or cancelled, so a later call still adds items while
            // build goes on returning null.
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry; the tracks added so far stay, but
                // build returns null once cancelled.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String description = i < descriptions.length ? descriptions[i] : null;
                    // When the titles, descriptions or types array is shorter than files, the
                    // extra files get null for that field.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]);
                    if (type == AudioItem.TrackType.M3U) {
                        addListing(files[i], description);
                    } else {
                        // Only entries that are not M3U take their title from the titles array;
                        // expanded listings take their titles from the listing.
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, description, type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the entries of an M3U listing, an asset under the audio folder or an http URL.
         * "#EXTINF:seconds,title" titles the next entry, and a remote entry of -1 seconds is a live
         * stream. Relative entries of a remote listing resolve against its URL.
         */
        private void addListing(String file, String description) throws IOException {
            // Any file that starts with http, https included, is fetched; anything else is an
            // asset path.
            boolean remote = file.toLowerCase().startsWith("http");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Connect and read timeouts of 15 seconds bound how long a blocking expansion can
                // wait on a remote listing.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // Asset listings are opened relative to the folder of the id, or of the name:
                // list.m3u in playlist Audio1/p opens the asset Audio1/list.m3u.
                String folder = folderOf(id != null ? id : name);
                // Without a remembered context there is no asset manager, so the listing counts as
                // missing.
                if (appContext == null) throw new FileNotFoundException(file);
                in = appContext.getAssets().open(folder != null ? folder + "/" + file : file);
            }
            String entryTitle = null;
            boolean live = false;
            // Both \n and \r\n line ends are accepted.
            for (String line : readAll(in).split("\r?\n")) {
                line = line.trim();
                // A cancel in the middle of a listing returns at once and keeps the entries
                // already added.
                if (cancelled) return;
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The duration is the text between the 8-character "#EXTINF:" prefix and the
                    // comma, and a negative one marks the next entry as live. Example:
                    // "#EXTINF:-1,Night Mix" sets live and the title "Night Mix".
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries resolve against the listing's own URL: the entry a.mp3 in a
                    // listing at folder/list.m3u becomes folder/a.mp3 on the same host.
                    String uri = remote ? new URL(new URL(file), line).toString() : line;
                    boolean http = uri.toLowerCase().startsWith("http");
                    // The type follows the resolved uri: entries that are not http are assets, and
                    // http entries are live only after a negative EXTINF duration.
                    AudioItem.TrackType type = !http ? AudioItem.TrackType.ASSET
                            : live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE;
                    // Without an EXTINF title, the text after the last '/' is used:
                    // "music/song.mp3" gives "song.mp3".
                    items.add(new AudioItem(uri, entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1),
                            description, type));
                    // The title and the live flag apply to one entry only and are cleared after
                    // it.
                    entryTitle = null;
                    live = false;
                }
            }
        }

        /**
         * The playlist's id is the given id, else the name. Without an owner class, the folder of
         * the id names the screen, e.g. "Audio323598" for a playlist a manager expanded.
         */
        public Playlist build() {
            // Any failure or cancel discards the whole playlist, not only the affected entries.
            if (failed || cancelled) return null;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : name;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.creator = creator;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.source = source;
            // Null modes keep the Playlist defaults OFF and SEQUENTIAL.
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.audioFolder = folderOf(playlist.id);
            // An explicit owner takes precedence. Otherwise the folder replaces the trailing
            // "Playlist" of this class's qualified name: the folder Audio323598 gives
            // net.mivorio.dev594165.app805177.Audio323598. With no folder, the owner stays null.
            playlist.ownerClassName = ownerClassName != null || playlist.audioFolder == null ? ownerClassName
                    : Playlist.class.getName().replaceFirst("Playlist$", playlist.audioFolder);
            // The items are copied into the new playlist's own list, so later expand calls do not
            // change a playlist that was already built.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and reads it back with the time it was saved.
     * The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen; once the state is CANCELLED,
         * setState never changes it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds; set by open. */
        public long savedTimeMillis;
        /**
         * Set by the constructor for saving or by open for reading; it stays as it was when open
         * fails or is cancelled.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final: later steps cannot report DONE or FAILED over it.
            if (state != LoaderState.CANCELLED) state = newState;
        }

        /** A missing file throws FileNotFoundException, an unreadable one IOException. */
        public void open(Context context, String filename) throws IOException {
            remember(context);
            setState(LoaderState.RUNNING);
            try {
                File file = new File(context.getFilesDir(), filename);
                // FileInputStream throws FileNotFoundException for a missing file; readAll closes
                // the stream in every case.
                String json = readAll(new FileInputStream(file));
                // The file's modification time serves as the save time, since save rewrites the
                // whole file.
                savedTimeMillis = file.lastModified();
                Playlist read = fromJson(new JSONObject(json));
                // A cancel that arrives while reading leaves the playlist held before in place.
                if (!isCancelled()) playlist = read;
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // Bad JSON is reported as an IOException with the JSONException as its cause, so
                // callers handle a single exception type.
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /** The playlist open read, or the one this loader saves. */
        public Playlist createPlaylist(Context context) {
            remember(context);
            // Returns null when nothing was read and no playlist was given; the context is only
            // remembered.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            remember(context);
            setState(LoaderState.RUNNING);
            try {
                // The whole playlist is encoded before the output is opened, so a JSON error
                // leaves an existing file untouched.
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(data);
                } finally {
                    // The stream is closed even when the write throws.
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + " could not be written", e);
            }
        }
    }
}
