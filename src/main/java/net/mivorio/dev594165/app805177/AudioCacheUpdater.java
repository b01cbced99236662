/*
 * Updates a cache file on a worker thread. Each queued request names the file, the entry key and
 * the downloaded path. onHandleIntent takes the registered map, or else reads the file, marks the
 * entry, saves the map and broadcasts the outcome. Like AudioCacheSaver, it enters the foreground
 * in onStartCommand and uses that class's notification. A volatile destroyed flag, written by
 * onDestroy, cancels requests that reach the worker thread after shutdown.
 */
package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: the entry for
 * KEY gets PATH, the cached flag and DOWNLOADED in that file's map (the registered one, else the
 * file's contents), and the map is written back. The reply (SAVED, ERROR or, when stopped first,
 * CANCELLED) carries all the request's extras, so AudioCacheService can autoplay.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.mivorio.dev594165.app805177.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev594165.app805177.extra.PATH";

    /**
     * Its own call to NotificationIds.nextId, although the notification content comes from
     * AudioCacheSaver.
     */
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    private volatile boolean destroyed;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String action = BROADCAST_ERROR;
        if (destroyed) action = BROADCAST_CANCELLED;
        else {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // With the file absent, an empty map is used, so the first download recorded for a
                // new file still gets saved. A failure to read an existing file goes to the catch
                // and answers ERROR.
                if (map == null) map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                // Quietly: a registered map may still carry AudioCacheService's listeners, which
                // expect the main thread and the current file.
                map.setDownloaded(intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_PATH));
                map.save(file);
                action = BROADCAST_SAVED;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(action);
        // Copies every request extra into the reply, including file name, key and path. The
        // receiver can act on the finished download without keeping its own record of the request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
