/*
 * Runs an Android service that keeps a map of cached audio downloads for one selected cache file
 * at a time, and drives helper services (downloader, saver, loader, updater) through local
 * broadcasts. Callers select a file, then ask for downloads or deletions. The service starts
 * FileDownloader with a target path taken from the current AudioCacheMap, tracks in-flight URLs in
 * downloadingUrls and the activeDownloads counter, and keeps a foreground progress notification
 * while work is pending. Four inner receivers turn helper results into the public BROADCAST_*
 * intents and update that shared state. Maps reach the helpers through the static registry keyed
 * by filename, and change and save timestamps decide when a save is needed.
 */
package net.mivorio.dev594165.app805177;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheOperations {
    // Public results, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
    // receivers registered in this app process see them.
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev594165.app805177.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev594165.app805177.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev594165.app805177.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "net.mivorio.dev594165.app805177.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "net.mivorio.dev594165.app805177.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "net.mivorio.dev594165.app805177.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev594165.app805177.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCache.broadcast.CANCELLED";

    // Actions read by onStartCommand; ACTION_START brings the service up without doing any other
    // work.
    public static final String ACTION_START = "net.mivorio.dev594165.app805177.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev594165.app805177.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev594165.app805177.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev594165.app805177.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.mivorio.dev594165.app805177.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev594165.app805177.AudioCache.action.SET_ITEM";

    // Extra keys used in both directions, in requests to the helper services and in the broadcasts
    // they and this service send back.
    public static final String EXTRA_FILENAME = "net.mivorio.dev594165.app805177.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev594165.app805177.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev594165.app805177.extra.TO_PATH";
    // Carries the cache file a download was started for, so results can be compared with
    // currentFile after the user has switched files.
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev594165.app805177.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_STATUS = "net.mivorio.dev594165.app805177.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev594165.app805177.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev594165.app805177.extra.MERGE_AND_DELETE";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev594165.app805177.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev594165.app805177.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev594165.app805177.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_FILE = "net.mivorio.dev594165.app805177.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE";

    private static final String EXTRA_KEY = "net.mivorio.dev594165.app805177.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev594165.app805177.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev594165.app805177.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev594165.app805177.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev594165.app805177.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev594165.app805177.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev594165.app805177.extra.TOTAL_BYTES";

    // Requests to and results from the FileDownloader helper; the results are handled by
    // FileDownloaderReceiver.
    private static final String DOWNLOADER_ACTION_CANCEL = "net.mivorio.dev594165.app805177.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.ERROR";

    // AudioCacheUpdater is started for finished downloads whose cache file is not the current one;
    // its results go to AudioCacheUpdaterReceiver.
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "net.mivorio.dev594165.app805177.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheUpdater.broadcast.ERROR";

    // Results from AudioCacheSaver, handled by AudioCacheSaverReceiver.
    private static final String SAVER_BROADCAST_SAVED = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheSaver.broadcast.ERROR";

    // Results from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
    private static final String LOADER_BROADCAST_LOADED = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "net.mivorio.dev594165.app805177.AudioCacheLoader.broadcast.ERROR";

    // Channel for the download progress notification; onCreate creates it on Android O and later.
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String PREFERENCES_NAME = "AudioCacheService";
    // Preference keys are this prefix plus a cache filename; a true value makes preload skip that
    // file.
    private static final String NOT_FOUND_PREFIX = "notfound_";

    // Static, so it outlives any one service instance. The saver gets its map only through this
    // registry, because startSaver puts just the filename into the intent.
    private static Map<String,AudioCacheMap> caches;
    // Holds null rather than an empty set once the last URL is removed, which is why every reader
    // checks for null first.
    private Set<String> downloadingUrls;
    // Name of the file that cacheMap belongs to; stays empty until a file is selected, and
    // receivers compare incoming filenames against it.
    private String currentFile = "";
    // A file waiting to be loaded after the running save ends; startLoader and the saver and
    // loader receivers reset it to empty.
    private String pendingFile = "";
    // Name of the save in flight. It starts as null and onCreate sets it to empty; it blocks a
    // second save of the same file and filters saver results.
    private String savingFile;
    // Name of the load in flight; it plays the same guarding and filtering role for loads.
    private String loadingFile;
    // Both are System.currentTimeMillis values; a status change sets the first and a confirmed
    // save sets the second.
    private long lastChangeTime;
    private long lastSaveTime;

    // Null or empty names are ignored; a null map removes the entry instead of storing null, which
    // ConcurrentHashMap would reject.
    public static void registerCache(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (map != null) caches.put(filename, map);
                else caches.remove(filename);
            }
        }
    }

    // Returns null for a null or empty name, before anything has been registered, or when the name
    // has no entry.
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) result = caches.get(filename);
        }
        return result;
    }

    // lastSaveTime moves only on SAVER_BROADCAST_SAVED, so after a cancelled or failed save
    // hasChanged stays true and the next call tries again.
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    // apply writes asynchronously; from then on preload treats the file as absent and starts no
    // loader for it.
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // The map is registered before the saver starts because the intent carries only the filename.
    // A second call for the same file does nothing until a saver result clears savingFile.
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // Started as a foreground service, unlike the loader, which uses plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Repeated calls for the file already loading do nothing; loadingFile is cleared when the
    // loader reports loaded, cancelled or error for the current file.
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    // Switches cacheMap to the map registered for filename. If none exists, it installs an empty
    // placeholder and starts a load. When the load result arrives, the loader receiver calls this
    // again with merge true, so entries added to the placeholder in the meantime are merged into
    // whatever map is then registered, if that is a different object.
    private void selectCache(final String filename, final boolean merge) {
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // Downloads started before the load finishes are recorded in this placeholder, and it
            // already receives this service's listeners.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // mergeFrom is called on the registered map with the old current map as argument, so
            // entries flow from cacheMap into map.
            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set in both branches after the map swap, so later receiver checks see the new file.
        currentFile = filename;
    }

    // Strict comparison: a change and a save with the same millisecond count as saved.
    private boolean hasChanged() { return lastChangeTime > lastSaveTime; }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Lowered by the downloader and updater receivers and clamped at 0. At zero the map is saved
    // and the foreground notification is removed.
    private int activeDownloads;

    // Built once and reused, so progress updates only change the text and the bar.
    // setOnlyAlertOnce keeps repeated notify calls from alerting again.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the part of the path after the last '/' (or '\' if there is no '/').
    private static String getFileNameFromPath(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        // For "C:\a\b.mp3" there is no '/', so the last '\' is used and "b.mp3" is returned;
        // "x\y/z" uses the '/' and gives "z"; a bare name is returned unchanged.
        if (index < 0) index = path.lastIndexOf('\\');
        if (index >= 0) path = path.substring(index + 1);
        return path;
    }

    // Unlike saveCurrent, this ignores hasChanged and saves whenever no save of that file is
    // already running.
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    // ArraySet suits the few URLs downloading at once; adding a URL already present has no effect.
    private void markDownloading(final String url) {
        if (downloadingUrls == null) downloadingUrls = new ArraySet<>();
        downloadingUrls.add(url);
    }

    // Same as the full overload with no overwrite, no autoplay and no completion intent.
    public final boolean download(final String url) { return download(url, false, false, null); }

    // A null URL or an empty tracking set gives false.
    final boolean isDownloading(final String url) { return (downloadingUrls != null && url != null && downloadingUrls.contains(url)); }

    // Applies FileDownloader results to cacheMap. A result counts as current when its cache file
    // equals currentFile; otherwise it is still applied when cacheMap already reports the URL
    // downloaded. Only one of the action branches can match a given intent.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean current = (filename != null && filename.equals(currentFile));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // For a non-current file whose URL cacheMap does not know as downloaded, the
                // DOWNLOADING notice is dropped and no public broadcast is sent.
                if (url != null && url.length() > 0 && (current || cacheMap.isDownloaded(url))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    markDownloading(url);
                    broadcastDownloading(url, path);
                }
            }
            // A finished download sets the flag and the DOWNLOADED status, runs the autoplay
            // intent, stops tracking the URL, broadcasts the result, and releases one unit of
            // activeDownloads.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || cacheMap.isDownloaded(url))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setFlag(url, true);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent onDownloaded = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onDownloaded != null) {
                            // A cancelled PendingIntent is swallowed, so a stale autoplay target
                            // does not stop the result from being recorded.
                            try { onDownloaded.send(); }
                            catch (final PendingIntent.CanceledException e) {}
                        }
                    }
                    // Read before the URL is removed below, because after removal isDownloading
                    // would return false.
                    final boolean wasDownloading = (current || isDownloading(url));
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(url);
                        if (downloadingUrls.isEmpty()) downloadingUrls = null;
                    }
                    broadcastDownloaded(url, path);
                    if (wasDownloading) {
                        --activeDownloads;
                        // The last running download triggers a save and takes the service out of
                        // the foreground; true also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                // Runs independently of the block above. A download for another cache file is
                // handed to AudioCacheUpdater with all the downloader's extras plus file, key and
                // path, because cacheMap belongs to a different file.
                if (!current) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                        final Intent updater = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updater.putExtras(intent.getExtras());
                        updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updater.putExtra(EXTRA_KEY, url);
                        updater.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            // The bar uses total as its maximum and progress as its position; 3,000,000 of
            // 6,000,000 bytes shows half. A missing total extra defaults to 0.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || cacheMap.isDownloaded(url))) {
                    final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    final Notification notification = getNotificationBuilder()
                        .setContentText(getFileNameFromPath(path))
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Cancellation only sets the status and releases the counter; no public CANCELLED
            // broadcast is sent for downloads.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || cacheMap.isDownloaded(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    if (current || isDownloading(url)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A message from the downloader is sent under EXTRA_FILE; without one, broadcastError
            // sends an empty EXTRA_FILE.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (current || cacheMap.isDownloaded(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                    final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILE, msg);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else broadcastError();
                    if (current || isDownloading(url)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Completes bookkeeping for downloads forwarded to the updater. If the cache file stopped
    // being current and cacheMap did not know the URL, the downloader receiver left the URL
    // tracked and the counter untouched; this receiver releases them when the updater reports.
    // URLs already released there are no longer tracked, so they are not counted twice.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay runs only after the updater has recorded the entry in the other
                    // cache file.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent onDownloaded = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onDownloaded != null) {
                            try { onDownloaded.send(); }
                            catch (final PendingIntent.CanceledException e) {}
                        }
                    }
                    // Checked before removal, as in the downloader receiver, so the counter is
                    // lowered only for a URL this instance still tracked.
                    final boolean wasDownloading = isDownloading(url);
                    if (wasDownloading) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (wasDownloading) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Cancellation and errors from the updater release the counter but send no public
            // broadcast.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isDownloading(url)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isDownloading(url)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) downloadingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Ignores results for any file other than savingFile. Every outcome clears the guard and
    // starts a pending load, but only SAVED advances lastSaveTime.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Taken when the save is confirmed. A change at 1000 and a save confirmed at
                    // 1500 make hasChanged false until the next change, at 1600 for example.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the guard lets startSaver run for this file again.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Sends a generic error: EXTRA_FILE is empty and there is no message extra.
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Puts the message under EXTRA_ERROR_MESSAGE and the affected URL or file under EXTRA_FILE.
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    // Each of these helpers builds a fresh intent with CATEGORY_DEFAULT and sends it through
    // broadcastManager, which is set in onCreate.
    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Handles two kinds of load. A normal load for the current file is started by startLoader. A
    // merge-and-delete load is started by preload for another file and folds that file into the
    // current one.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // The preloaded map for another file becomes the current map after the current
                // entries are merged into it. It is re-registered under currentFile, the other
                // file is deleted and flagged as not found, and its registry entry is dropped.
                // Preloading "a" while "b" is current leaves the entries of both under "b" and
                // removes "a" from disk.
                if (mergeAndDelete) {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        final AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // Entries go from the old current map into the loaded map, matching
                            // the direction used in selectCache.
                            if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                            cacheMap = map;
                            // Registering under currentFile makes the next save write the merged
                            // map to the current file.
                            registerCache(currentFile, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The deletion result is ignored; the not-found flag below keeps
                                // preload from returning to this file either way.
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(final boolean success) {}
                                });
                                task.execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) caches.remove(filename);
                            // Marks the merge as a change so saveCurrent will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // A normal load is applied only if its file is still current; a late result
                    // for a file the user has left is ignored.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                        // With merge true, selectCache adopts the map now registered for the file
                        // and, if it is a different object, first merges cacheMap's entries into
                        // it.
                        selectCache(filename, true);
                        if (filename.equals(pendingFile)) pendingFile = "";
                        // Counts the adopted state as changed so the merged entries are saved
                        // later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // For a preload, the missing file is flagged so later preloads skip it; a missing file
            // on a normal load is reported as an error.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Errors during a preload send nothing; only a normal load of loadingFile reports one.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    // Set in onCreate; every broadcast helper and both listeners use it.
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Each map used as cacheMap gets this listener, so deletions the map reports become DELETED or
    // error broadcasts.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String url, final String path, final boolean success) {
            if (success) broadcastDeleted(url, path);
            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    // Map used before any file is selected; onCreate attaches the status listener to it.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // Every status change moves lastChangeTime forward, which makes hasChanged true, then
    // broadcasts the status name with the key and forwards both to the optional listener.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    // Optional extra observer of status changes; a null value is skipped.
    private StatusListener listener;

    // filename must not be null, since length is called on it first. Files flagged not found and
    // the current file are skipped; otherwise a merge-and-delete load is started, bypassing the
    // loadingFile guard.
    public final void preload(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    // Three cases. With no map, for example after onDestroy, the file is selected without merging.
    // With no current file yet, merge true carries entries made before any selection into the new
    // file. Switching from file "a" to "b" registers and saves "a", then selects "b" without
    // merging.
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) selectCache(filename,false);
            else if (!filename.equals(currentFile)) {
                if (currentFile == null || currentFile.length() <= 0) selectCache(filename,true);
                else {
                    registerCache(currentFile, cacheMap);
                    saveCache(currentFile);
                    selectCache(filename, false);
                }
            }
        }
    }

    // Returns true when the URL is already downloading, already cached with its file present, or
    // when a download is started. It returns false for a null or empty URL, a null map, or no
    // network.
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent onDownloaded) {
        if (isDownloading(url)) return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            // An entry whose file is gone falls through and is downloaded again, as it is when
            // overwrite is true.
            if (!overwrite && cacheMap.isInCache(url)) {
                final String path = cacheMap.getFilePath(url);
                final File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // When offline, the method returns false and leaves the status unchanged.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
                // mkdirs returns false if the directory already exists, and that result is not
                // checked.
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The path is stored in the map before the downloader starts, and the extra below
                // reads it back from the map.
                final String path = cacheMap.createFilePath(url);
                cacheMap.setPath(url, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the file that is current now, so its results can be
                // matched after a file switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (onDownloaded != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloaded);
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // skips the cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised only for a download handed to FileDownloader. The
                // DOWNLOADED, CANCELLED, ERROR and updater paths lower it only for URLs still in
                // downloadingUrls or belonging to the current file.
                ++activeDownloads;
                // Uses the same id for every download, so one notification is shown; its text is
                // reset to empty for the new download.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The downloader's DOWNLOADING broadcast adds the URL again, which the set
                // ignores.
                markDownloading(url);
                return true;
            }
        }
        return false;
    }

    // Only QUEUED or DOWNLOADING entries are cancelled; the outcome arrives later as
    // DOWNLOADER_BROADCAST_CANCELLED. Entries in any other state are left alone.
    public final void cancelDownload(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            final CacheItem.CacheItemStatus status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    // Returns true once a deletion is accepted, even though the file is removed asynchronously and
    // may fail. It returns false when there is no map, URL, network or cache entry. An entry with
    // an empty path returns true without any change.
    public final boolean deleteCached(final String url) {
        boolean result = false;
        if (cacheMap != null && url != null && url.length() > 0 && NetworkChecker.isConnected() && cacheMap.isInCache(url)) {
            final String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            // Runs after the background deletion and captures url and path;
                            // cacheMap is read only when the callback runs.
                            if (success) {
                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    // These delegates do nothing when cacheMap is null, as after onDestroy, and the getters below
    // then return an empty item, false or "".
    public final void setItemStatus(final String key, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    public final CacheItem getItem(final String key) {
        CacheItem result;
        if (cacheMap != null) result = cacheMap.getItem(key);
        else result = CacheItem.empty();
        return result;
    }

    public final boolean isDownloaded(final String key) {
        boolean result = false;
        if (cacheMap != null) result = cacheMap.isDownloaded(key);
        return result;
    }

    public final boolean isInCache(final String key) {
        boolean result = false;
        if (cacheMap != null) result = cacheMap.isInCache(key);
        return result;
    }

    public final String getFilePath(final String key) {
        String result = "";
        if (cacheMap != null) result = cacheMap.getFilePath(key);
        return result;
    }

    public final void setCacheValue(final String key, final int value) {
        if (cacheMap != null) cacheMap.setValue(key, value);
    }

    @Override
    public IBinder onBind(final Intent intent) { return new ServiceBinder<>(this); }

    // Returning true makes Android call onRebind instead of onBind when clients bind again.
    @Override
    public boolean onUnbind(final Intent intent) { return true; }

    @Override
    public void onCreate() {
        // broadcastManager is set first because the receivers and listeners registered below send
        // through it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground posts the notification on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the progress notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared default map is replaced by a fresh map tied to this service's
        // deleteListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;
        // The null checks register each receiver once; the guards are reset so no stale save or
        // load blocks new work.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter2.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter2.addAction(SAVER_BROADCAST_ERROR);
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter2);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter3.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter3.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter3.addAction(LOADER_BROADCAST_ERROR);
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter3);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter4.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter4.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already gone, so this instance does not observe the result of this
        // final save.
        saveCurrent();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map that stays in the registry from calling back
            // into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to currentFile, and stays empty if no file
            // is selected.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set and nothing changed since the last confirmed save, no save is
            // started.
            if (!onlyIfChanged || hasChanged()) saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The download result is not reported back to the starter; progress and outcome arrive
            // only as broadcasts.
            PendingIntent onDownloaded = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, onDownloaded);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }
}
