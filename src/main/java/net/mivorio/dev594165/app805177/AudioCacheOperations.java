package net.mivorio.dev594165.app805177;

import android.app.PendingIntent;

// The cache operations the screens call on the bound AudioCacheService.
public interface AudioCacheOperations {
    boolean download(String url);
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onDownloaded);
    void cancelDownload(String url);
    boolean deleteCached(String url);
    void setItemStatus(String key, CacheItem.CacheItemStatus status);
    void setItemFlag(String key, boolean flag);
    CacheItem getItem(String key);
    boolean isDownloaded(String key);
    String getFilePath(String key);
    void setCacheValue(String key, int value);
    void selectFile(String filename);
    void preload(String filename);
}
