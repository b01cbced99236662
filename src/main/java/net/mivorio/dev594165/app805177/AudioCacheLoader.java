/*
 * Handles one request at a time on the IntentService worker thread. It parses the named file from
 * the app's files directory, registers the map with AudioCacheService, and sends one local
 * broadcast that says how it went. The reply action starts as CANCELLED; a completed registration
 * or a caught failure replaces it, so every request gets exactly one reply.
 */
package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app files into a map, registers it with AudioCacheService under the
 * file name and answers LOADED, FILE_NOT_FOUND, ERROR or (when stopped first) CANCELLED, echoing
 * the file name and the merge-and-delete flag. Requests run one at a time. What preload does with
 * the merged file is AudioCacheService's job.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays CANCELLED only if the file loaded but the service was destroyed meanwhile.
        String action = BROADCAST_CANCELLED;
        try {
            final AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            // Checked after the read, so a stop during loading throws away the parsed map without
            // registering it.
            if (!destroyed) {
                AudioCacheService.registerCache(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (final FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (final IOException e) {
            action = BROADCAST_ERROR;
        }
        final Intent reply = new Intent(action);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is passed back with false when the request lacks it, so the receiver can decide
        // whether to merge and delete.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
