/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: downloading, progress, downloaded, error or cancelled, each carrying
 * the request intent's extras. onHandleIntent reads the request, downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to FileDownloadHelper with a ProgressTracker
 * that broadcasts progress and returns the cancel flag. Cancels are handled in onStartCommand on
 * the main thread. One that matches the running URI sets the service and tracker flags at once,
 * while one for another URI is kept in cancelledUris so that request is skipped when it comes up.
 * onCreate must create broadcastManager before any intent is handled.
 */
package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({
        "WeakerAccess",
        "SameParameterValue",
        "UnnecessaryInterfaceModifier",
        "UnnecessaryFinalOnLocalVariableOrParameter"
})
public class FileDownloader extends IntentService {

    // An intent with this action cancels the download named by its EXTRA_FROM_URI, or the running
    // one when it has none; an intent with any other action is treated as a download request.
    public static final String ACTION_CANCEL = "net.mivorio.dev594165.app805177.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev594165.app805177.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev594165.app805177.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev594165.app805177.extra.TO_PATH";
    // Read with a default of true, so an existing file is replaced unless the request sets this to
    // false.
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev594165.app805177.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev594165.app805177.extra.ACCEPT_HEADER";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev594165.app805177.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev594165.app805177.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev594165.app805177.extra.UNACCEPTABLE_MIME_TYPES";
    // Carried by requests and cancels; a cancel for the running URI applies only if its timestamp
    // is not older than the request's, and 0 on either side skips that check.
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev594165.app805177.extra.TIMESTAMP";
    // Replaced for every download, so cancel and onDestroy reach the tracker of the download in
    // progress. Volatile because the worker writes it and the main thread reads it.
    volatile ProgressTracker progressTracker;
    // Every broadcast goes through this, so it must not be used before onCreate has set it.
    LocalBroadcastManager broadcastManager;
    // Written by onStartCommand and onDestroy on the main thread and reset for each request in
    // onHandleIntent; read after downloadFile returns to choose CANCELLED over DOWNLOADED.
    private volatile boolean cancelled;
    // URI and timestamp of the request being handled, used by onStartCommand to match cancels.
    // They keep the last request's values after it ends, and the next request resets cancelled.
    private volatile String downloadUri;
    private volatile long requestTimestamp;
    // URIs of queued requests that a cancel reached before they ran. Each cancel intent follows its
    // request in the queue and takes the URI out again when it gets there.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {

        super("FileDownloader");
    }

    // Returns the file written or kept, or null when a path is missing or an IOException occurred,
    // in which case ERROR has already been sent. Other exceptions, such as the
    // IllegalArgumentException below, propagate to onHandleIntent.
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {

        if (fromUri != null && toPath != null) {

            File file = new File(toPath);

            if (file.isDirectory()) {

                final String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {

                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // With overwrite false and an existing file, nothing is fetched and the existing file
            // is returned, so the caller still reports DOWNLOADED.
            if (overwrite || !file.exists()) {

                // The lock keeps Wi-Fi up during the transfer, and the finally block releases it
                // on every exit from the try.
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {

                    if (wifiLock != null) {

                        // Not reference counted, so the single release in finally drops it
                        // whatever happened before.
                        wifiLock.setReferenceCounted(false);

                        try {

                            // If acquiring is unsupported, the exception is logged and the
                            // download goes ahead without the lock.
                            wifiLock.acquire();

                        } catch (final UnsupportedOperationException e) {

                            e.printStackTrace();
                        }
                    }

                    // The absolute path after the directory case is resolved, so listeners learn
                    // the real target.
                    final String toPathActual = file.getAbsolutePath();
                    {
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (requestIntent != null) {

                            final Bundle extras = requestIntent.getExtras();

                            if (extras != null) {

                                // Request extras are copied first, so the EXTRA_FROM_URI and
                                // EXTRA_TO_PATH set after them override the request's own values.
                                downloadingIntent.putExtras(extras);
                            }
                        }

                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPathActual);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }

                    // A new tracker for each download, assigned to the field before the transfer
                    // starts so a cancel arriving meanwhile can set its flag.
                    progressTracker = new ProgressTracker(fromUri, new Intent(requestIntent));
                    FileDownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);

                    // Also reached when a cancel arrived mid-transfer; onHandleIntent checks the
                    // cancelled flag first and sends CANCELLED instead.
                    return file;

                } catch (final IOException e) {

                    e.printStackTrace();
                    // The exception's message becomes EXTRA_ERROR_MESSAGE and null is returned, so
                    // DOWNLOADED is not sent.
                    sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);

                } finally {

                    if (wifiLock != null && wifiLock.isHeld()) {

                        wifiLock.release();
                    }
                }

            } else {

                return file;
            }
        }

        return null;
    }

    // Same shape as the other broadcasts: request extras first, then EXTRA_FROM_URI, so receivers
    // can match it to their request.
    private void sendCancelledBroadcast(final String fromUri, final Intent requestIntent) {

        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {

            final Bundle extras = requestIntent.getExtras();

            if (extras != null) {

                cancelledIntent.putExtras(extras);
            }
        }

        cancelledIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    // fromUri can be null here when the request lacked it; the message comes from an IOException
    // or a string resource.
    private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent requestIntent) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {

            final Bundle extras = requestIntent.getExtras();

            if (extras != null) {

                errorIntent.putExtras(extras);
            }
        }

        errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is delivered, because onHandleIntent and the tracker both send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Marks any download still in progress as cancelled when the service goes away, so the
        // tracker's next onProgress returns true.
        cancelled = true;

        if (progressTracker != null) {

            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // The cancel already acted in onStartCommand; reaching the queue only removes its entry
        // from cancelledUris.
        if (ACTION_CANCEL.equals(intent.getAction())) {

            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }

        // Reset for each request: true only if a cancel for this URI arrived while it waited in
        // the queue.
        cancelled = cancelledUris.contains(intent.getStringExtra(EXTRA_FROM_URI));
        // Set before the download starts so that onStartCommand can match cancels against it.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri != null && toPath != null) {

            // A request cancelled while queued skips downloadFile and goes straight to CANCELLED.
            final File file = cancelled ? null : downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked again after the transfer, so a cancel during it gives CANCELLED rather than
            // DOWNLOADED even when a file was returned.
            if (cancelled) {

                sendCancelledBroadcast(downloadUri, intent);
                return;
            }

            // A null file here means an IOException already sent ERROR, so nothing more is sent.
            if (file != null) {

                final String fromUri = downloadUri;
                final String filePath = file.getAbsolutePath();
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {

                    final Bundle extras = intent.getExtras();

                    if (extras != null) {

                        downloadedIntent.putExtras(extras);
                    }
                }

                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }

        } else {

            // A missing URI or path yields ERROR with the invalid-parameters message; downloadUri
            // may be null in that broadcast.
            sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: a cancel stamped 1000 against a running request stamped 1200 does not
                // stop that request, since 1000 is below 1200.
                final boolean timestampOK = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;

                // A null URI cancels whatever is running. Because && binds tighter than ||, the
                // second case needs a non-empty URI equal to downloadUri and an accepted
                // timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampOK) {

                    cancelled = true;

                    if (progressTracker != null) {

                        progressTracker.cancelled = true;
                    }

                } else if (fromUri.length() > 0) {

                    // Remembered for a request not yet running and checked when that request
                    // reaches onHandleIntent; an empty URI is dropped.
                    cancelledUris.add(fromUri);
                }
            }
        }

        // The cancel intent still goes to super, so it is also queued for onHandleIntent. The
        // running download reports CANCELLED once it has stopped, and the service stops itself
        // when its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    // Listener for one download given to FileDownloadHelper: it broadcasts PROGRESS with the
    // request extras and returns its own cancelled flag, which onStartCommand and onDestroy set
    // alongside the service's flag.
    private final class ProgressTracker implements FileDownloadHelper.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Volatile because it is set on the main thread and read in onProgress on the worker.
         */
        volatile boolean cancelled;

        ProgressTracker(final String fromUri, final Intent originalIntent) {

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but never below 2097152 bytes. For example, 104857600 total gives
            // 5242880, while 10485760, or a total of 0 before setTotalBytes, gives 2097152.
            return Math.max((int) (totalBytes * .05), 2097152); // 2MB
        }

        @Override
        public final boolean onProgress(final long bytes) {

            // Once cancelled, no further PROGRESS is sent and true is returned on every call.
            if (!cancelled) {

                final Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {

                    final Bundle extras = originalIntent.getExtras();

                    if (extras != null) {

                        progressIntent.putExtras(extras);
                    }
                }

                progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                // Whatever setTotalBytes last stored, or 0 if it has not been called.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {

            this.totalBytes = totalBytes;
        }
    }
}
