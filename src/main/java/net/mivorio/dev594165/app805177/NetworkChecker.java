/*
 * Holds one ConnectivityManager in a static field and answers three questions: whether the device
 * is online, whether it may keep offline copies, and whether it may download on its own. Every
 * call reads the current network state afresh.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers from the device's connectivity. AudioCacheService.onCreate calls init; before that every
 * answer is false.
 */
public final class NetworkChecker {

    private static ConnectivityManager connectivity;

    private NetworkChecker() {}

    public static void init(final Context context) {
        // Using the application context keeps the static field from holding on to an activity or
        // service.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        final NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Offline copies are kept unless Data Saver restricts this app's background data.
    public static boolean canCache() {
        return connectivity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || connectivity.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    // Queued downloads start on their own only over a connected network that is not metered.
    public static boolean canDownload() {
        // isConnected returning true implies that connectivity is set, so the metered check never
        // meets a null manager.
        return isConnected() && !connectivity.isActiveNetworkMetered();
    }
}
