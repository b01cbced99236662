/*
 * Plain data holder for one cache entry. copy builds an independent instance for handing out.
 * setPath keeps fileName in step with path: "music/a.mp3" gives "a.mp3", and a null path becomes
 * an empty one with an empty name.
 */
package net.mivorio.dev594165.app805177;

import java.io.File;

/**
 * One entry of the cache map: the state of a track's offline copy, keyed by its URL. The map hands
 * out copies, so the fields are read-only snapshots for the screens.
 */
public class CacheItem {

    public enum CacheItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // The cached flag: set once the file is downloaded, cleared when it is deleted or missing.
    public boolean isCached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    // Name of the cached file without its directory; path is the full path. Both "" without one.
    public String fileName = "";
    public String path = "";
    public int value;

    public static CacheItem empty() { return new CacheItem(); }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.isCached = isCached;
        item.status = status;
        // Goes through setPath, so the copy's fileName is recomputed from path rather than copied
        // field by field.
        item.setPath(path);
        item.value = value;
        return item;
    }

    final void setPath(final String path) {
        this.path = (path == null ? "" : path);
        fileName = new File(this.path).getName();
    }
}
