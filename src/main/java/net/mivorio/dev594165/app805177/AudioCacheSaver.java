/*
 * Persists a cache map off the main thread. onStartCommand puts the service in the foreground
 * before the IntentService queues the intent. onHandleIntent then looks the map up in
 * AudioCacheService's registry by the file name extra, writes it to the file of that name and
 * sends a local broadcast. The destroyed flag is set from onDestroy on the main thread and read on
 * the worker thread, and it turns a request that reaches the worker after shutdown into CANCELLED.
 * AudioCacheUpdater reuses the notification builder defined here.
 */
package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app
 * files and answers SAVED, ERROR or (when stopped first) CANCELLED with the file name. Started as
 * a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.ERROR";

    /**
     * Drawn once from NotificationIds when the class loads, so every start of this service reuses
     * the same id.
     */
    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    // On AudioCacheService's channel, which exists once that service was created.
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before super, so the service is in the foreground before the worker thread can take
        // the request. Repeated starts post the same id, which replaces the notification rather
        // than adding one.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or the write throws. Only a
        // completed save changes it to SAVED.
        String action = BROADCAST_ERROR;
        if (destroyed) action = BROADCAST_CANCELLED;
        else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(action);
        // The file name goes back with every outcome, so a listener can tell which file the answer
        // is for.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
