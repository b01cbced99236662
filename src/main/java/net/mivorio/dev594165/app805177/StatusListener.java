/*
 * A single-method interface, so a lambda can serve as the listener.
 */
package net.mivorio.dev594165.app805177;

// Told of every change to an entry of an AudioCacheMap, with the entry's status after it.
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
