/*
 * Holds per-URL CacheItem entries behind the map's own lock. Each getter returns a copy or a
 * single field, and each setter creates the entry if it is missing. Setters change the entry under
 * the lock but call the listeners after releasing it, and setPath also deletes a replaced file in
 * a FileDeleteTask. save and load convert the whole map to and from one JSON object keyed by URL,
 * and mergeFrom copies another map's entries in. The shared directory must be set by init before
 * createFilePath or getFilePath return useful paths.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL. Safe to use from any thread. The
 * setters other than setDownloaded tell statusListener of each change; replacing a stored path
 * deletes the old file off the main thread and reports it to deleteListener. Saved and loaded as
 * one JSON object.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    // Set by AudioCacheService.onCreate through init.
    private static String directory = "";

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String,CacheItem> items = new HashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Offline copies go to the app's cache directory, so the system may reclaim them; the screens'
    // sync tasks clear the flag of an entry whose file is gone.
    public static void init(final Context context) {
        // Every map shares this one directory, so a later init changes it for all of them.
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() { return directory; }

    // A new name for every download, so a fresh copy never reuses an older file.
    public String createFilePath(final String url) {
        // For example, a URL ending in "/song.mp3" at clock value 12345 gives
        // directory/12345_song.mp3, because guessFileName takes the last path segment.
        return new File(directory, System.currentTimeMillis() + "_" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * True for any key that has an entry; every setter creates one, so this is not limited to
     * setDownloaded.
     */
    public synchronized boolean isDownloaded(final String key) { return items.containsKey(key); }

    public synchronized boolean isInCache(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.isCached;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A copy is returned, so changing it does not change the map; a missing key gives
        // CacheItem.empty().
        return item == null ? CacheItem.empty() : item.copy();
    }

    // A key the map does not hold is taken as a file name (or path) in the cache directory.
    public synchronized String getFilePath(final String key) {
        if (key == null || key.length() == 0) return "";
        final CacheItem item = items.get(key);
        if (item != null) return item.path;
        return new File(directory, new File(key).getName()).getAbsolutePath();
    }

    public void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        // Only the write holds the lock; the listener is called afterwards, outside it.
        synchronized (this) { entry(key).status = status; }
        changed(key);
    }

    public void setFlag(final String key, final boolean cached) {
        synchronized (this) { entry(key).isCached = cached; }
        changed(key);
    }

    public void setValue(final String key, final int value) {
        synchronized (this) { entry(key).value = value; }
        changed(key);
    }

    public void setPath(final String key, final String path) {
        final String old;
        synchronized (this) {
            final CacheItem item = entry(key);
            old = item.path;
            item.setPath(path);
        }
        // A file is deleted only when an earlier path exists, differs from the new one and is
        // still on disk; setting the same path again deletes nothing.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(final boolean success) {
                    // The listener is read once, so a change to the field during the callback has
                    // no effect on this call.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDelete(key, old, success);
                }
            }).execute(old);
        }
        // The status listener hears about the change even when no file was deleted.
        changed(key);
    }

    // Records a finished download without telling the listeners (used off the main thread).
    public synchronized void setDownloaded(final String key, final String path) {
        // Sets path, flag and status in one locked step, so a reader never sees only some of them.
        final CacheItem item = entry(key);
        item.setPath(path);
        item.isCached = true;
        item.status = CacheItem.CacheItemStatus.DOWNLOADED;
    }

    // Takes in all of other's entries; where both hold a key, other's entry wins.
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String,CacheItem> copy = new HashMap<>();
        // The copy is made under other's lock and added under this lock, so the two locks are
        // never held together.
        synchronized (other) {
            for (final Map.Entry<String,CacheItem> e : other.items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) { items.putAll(copy); }
    }

    public void save(final File file) throws IOException {
        // Each key becomes an object such as
        // {"status":"DOWNLOADED","cached":true,"path":"…","value":0}.
        final JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (final Map.Entry<String,CacheItem> e : items.entrySet()) {
                    final CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.isCached)
                            .put("path", item.path).put("value", item.value));
                }
            }
        } catch (final JSONException e) {
            // JSON failures are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
        // Written beside the target and renamed, so a reader never sees half a file.
        final File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            // The temporary file is deleted when the rename fails, so no leftover files collect
            // beside the target.
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    // A missing file gives FileNotFoundException, an unreadable one IOException.
    public static AudioCacheMap load(final File file) throws IOException {
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        // The whole file is read at once, with its length cast to int.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject o = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // turned into IOException below together with JSON errors.
                item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
                item.isCached = o.getBoolean("cached");
                item.setPath(o.getString("path"));
                item.value = o.getInt("value");
                map.items.put(key, item);
            }
        } catch (final JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new, empty CacheItem; callers hold the lock.
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    private void changed(final String key) {
        final StatusListener listener = statusListener;
        // The status is read through the synchronized getStatus after the change, so the listener
        // gets the value as it is at that moment.
        final CacheItem.CacheItemStatus status = getStatus(key);
        if (listener != null) listener.onStatusChanged(key, status);
    }
}
