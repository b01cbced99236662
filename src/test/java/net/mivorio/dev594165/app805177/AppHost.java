/*
 * Each test builds one AppHost before opening a screen. The constructor resets
 * LocalBroadcastManager, installs a MediaPlayer info provider and registers both services'
 * binders. service() keeps one instance per class in the services map. Tests call runServices
 * after any action that starts services; it drains Robolectric's queue of started services and
 * idles the main and worker loopers in turn.
 */
package net.mivorio.dev594165.app805177;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part under Robolectric, for the start example and the tests: it binds the
 * screens to the app's real AudioService and AudioCacheService, runs the services the app starts
 * (each one instance, as Android keeps them; an IntentService's work on its own worker thread),
 * and gives MediaPlayer the media info a device would decode from a track.
 */
final class AppHost {

    /**
     * runServices skips intents filter-equal to audioBind, which compares action and component
     * among others, so this action must match the one the app binds with.
     */
    static final String AUDIO_START = "net.mivorio.dev594165.app805177.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final Intent audioBind = new Intent(AUDIO_START, null, app, AudioService.class);
    final Intent cacheBind = new Intent(app, AudioCacheService.class);
    /**
     * Counts up across all onStartCommand calls, so each start gets a fresh id.
     */
    private int startId;

    /** Binds both services and gives every data source a track of the given length. */
    AppHost(int trackMillis) {
        try { // a fresh process: no receiver left registered by an earlier test hears this one's local broadcasts
            // Clears the private singleton field so the next getInstance builds a new manager. A
            // renamed field fails the constructor with AssertionError.
            Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every data source gets trackMillis as its duration, with 0 as the preparation delay; for
        // example, AppHost(1000) makes each track one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        ShadowApplication shadow = shadowOf(app);
        // onBind runs once here, on the single instance service() creates, so each bindService
        // from a screen receives that same binder.
        shadow.setComponentNameAndServiceForBindService(audioBind.getComponent(),
                service(AudioService.class).onBind(audioBind));
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                service(AudioCacheService.class).onBind(cacheBind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs what the app started, and what that started in turn, until nothing is left to do. */
    void runServices() {
        ShadowApplication shadow = shadowOf(app);
        idleMain();
        // getNextStartedService removes each intent it returns, and starts made while one is
        // handled join the queue, so the loop ends only when no start is pending.
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            try {
                if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                    continue; // Robolectric lists each bindService intent here too; binding starts nothing
                }
                // The intent must name a component; the class is loaded from it and the cached
                // instance reused through service().
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService hands its work to its own looper, so that looper is idled
                    // here to finish onHandleIntent before the main looper runs again.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Idling after each start delivers broadcasts and posts the service made before the
            // next intent is taken.
            idleMain();
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Looper workerLooper(IntentService service) throws ReflectiveOperationException {
        // Reads IntentService's private mServiceLooper by reflection; if the field is renamed, the
        // lookup throws and runServices fails with AssertionError.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }
}
