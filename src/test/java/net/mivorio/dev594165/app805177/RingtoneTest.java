/*
 * Exercises the context-menu sound actions on three screens end to end: open a screen, build a
 * row's context menu as a long press does, select an item, accept any dialogs, then run the
 * SetRingtoneService starts the app queued. The MediaProvider below, registered under the media
 * authority, keeps inserted rows in memory and backs each with a file in shared storage, so
 * assertions check both the default sound setting and the copied bytes. setUp allows write
 * settings, grants storage and mounts it, so tests needing refusals withdraw these. Every service
 * broadcast is collected in results as "action: error message".
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A row's "ringtone", "notification sound" and "alarm sound" on 98, 99 and 01, through the
 * write-settings and storage steps, SetRingtoneService, MediaStore and RingtoneManager. Each screen
 * has its own copy of every step, so each test runs on all three.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio323598.class, Audio323599.class, Audio323601.class);
    private static final String SERVICE = "net.mivorio.dev594165.app805177.SetRingtoneService.";

    private AppHost host;
    private MediaProvider media;
    /**
     * Each entry reads "action: message"; a success has no message, so it ends in "null".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost(1000);
        // Creates the fake and registers it under MediaStore.AUTHORITY for content resolvers.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // RingtoneManager adds the user id to the authority; a device's resolver strips it again.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Allowed here; a test that needs the refusal calls this with false.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET"); // as the screens listen
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The error message extra is read from every broadcast, including RINGTONE_SET.
                results.add(intent.getAction() + ": " + intent.getStringExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @Test
    public void notificationSoundWithPermissionsGranted() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            select(activity, "Silence 1", R.string.audio_context_menu_notification_sound);
            assertTrue(screen.getSimpleName(), runRingtoneService());
            assertNotificationSound(screen, "silence_1.wav");
        }
    }

    @Test
    public void withoutPermissionsExplanationAndSettingsScreenComeFirst() throws Exception {
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        for (Class<? extends Activity> screen : SCREENS) {
            // Withdrawn on every pass because the previous pass ended with both granted.
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = open(screen);
            select(activity, "Silence 1", R.string.audio_context_menu_notification_sound);
            // The first dialog explains write settings; accepting opens the system settings screen
            // for this package with request code 50.
            accept(activity, R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            // Nothing may reach the service while a permission is still missing.
            assertFalse(runRingtoneService());

            allowWriteSettings(true); // the user allows it there and comes back
            // Returning from settings with write settings now allowed moves on to the storage
            // explanation.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            accept(activity, R.string.file_save_permission_request);
            ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
            assertFalse(runRingtoneService());

            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Granted in the shadow before the result is delivered, so the screen's own check
            // finds it granted.
            activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertTrue(screen.getSimpleName(), runRingtoneService());
            assertNotificationSound(screen, "silence_1.wav");
        }
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefusedWithToasts() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Taken while a phone exists; after switching to PHONE_TYPE_NONE a freshly built menu
            // no longer offers it.
            MenuItem ringtone = item(menu(activity, "Silence 1"), R.string.audio_context_menu_ringtone);
            assertNotNull(ringtone);
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(item(menu(activity, "Silence 1"), R.string.audio_context_menu_ringtone));
            activity.onContextItemSelected(ringtone); // the item of a menu opened before: setRingtone checks again
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            select(activity, "Live stream", R.string.audio_context_menu_notification_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());

            // With storage removed, the alarm sound is refused before any service start.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(activity, "Silence 1", R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Restored so the next screen starts as setUp left it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            assertFalse(screen.getSimpleName(), runRingtoneService());
        }
        assertTrue(results.isEmpty());
        assertTrue(media.rows.isEmpty());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void serviceSendsErrorForATrackItCannotRead() throws Exception {
        // Started directly with an asset absent from the folder; the service must broadcast one
        // ERROR naming the file and write nothing.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio323601")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(runRingtoneService());

        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith(SERVICE + "ERROR: ") && results.get(0).contains("missing.wav"));
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Takes the first result, expects RINGTONE_SET with no message, follows the default
     * notification URI to the fake's row, and compares the copied file with the asset in the
     * screen's folder, e.g. "Audio323598/silence_1.wav".
     */
    private void assertNotificationSound(Class<?> screen, String file) throws Exception {
        assertEquals(SERVICE + "RINGTONE_SET: null", results.remove(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = media.rows.get(sound);
        assertNotNull(screen.getSimpleName() + ": " + sound, row);
        assertEquals(file, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), file);
        try (InputStream asset = host.app.getAssets().open(screen.getSimpleName() + "/" + file)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the refusal; the mode is set for this process's uid and package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(Class<? extends Activity> screen) {
        // The launch intent carries no launcher category; running services afterwards lets the
        // screen's playlist work finish.
        Activity activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).setClass(host.app, screen)).setup().get();
        host.runServices();
        return activity;
    }

    /** The row's context menu, as a long press builds it. */
    private static Menu menu(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(android.R.id.text1)).getText())) {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                // Asks the row to fill the builder, the way a long press does.
                row.createContextMenu(menu);
                return menu;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Matches titles against the string resource's text; null when absent, which the phone test
     * relies on.
     */
    private static MenuItem item(Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void select(Activity activity, String row, int title) {
        activity.onContextItemSelected(item(menu(activity, row), title));
        // Idles the main looper so dialogs or service starts posted by the selection happen before
        // returning.
        AppHost.idleMain();
    }

    private static void accept(Activity activity, int message) {
        // Checks the latest dialog is showing with the expected message, then presses its positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleMain();
    }

    /** Runs the SetRingtoneService starts the app made (on the service's worker thread); true if there was one. */
    private boolean runRingtoneService() throws Exception {
        // Drains every queued service start; starts of other services are discarded.
        boolean ran = false;
        for (Intent intent = shadowOf(host.app).getNextStartedService(); intent != null;
                intent = shadowOf(host.app).getNextStartedService()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                SetRingtoneService service = host.service(SetRingtoneService.class);
                service.onStartCommand(intent, 0, 1);
                // Idling the worker looper finishes the service's work before returning.
                shadowOf(AppHost.workerLooper(service)).idle();
                ran = true;
            }
        }
        // Main-looper idle delivers the broadcasts the service sent.
        AppHost.idleMain();
        return ran;
    }

    /** The device's media provider as far as the app uses it: rows kept in memory, each file at RELATIVE_PATH/DISPLAY_NAME in shared storage. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the URI insert returned, e.g. the table URI with "/1" appended.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        private long nextId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment, so the first row gets id 1.
            Uri row = ContentUris.withAppendedId(uri, ++nextId);
            // A copy, so later changes to the caller's values do not alter the stored row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // getUriWithoutUserId drops a "0@" user prefix, so URIs coming back through
            // RingtoneManager find the rows stored without it.
            return rows.remove(getUriWithoutUserId(uri)) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(getUriWithoutUserId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = rows.get(getUriWithoutUserId(uri));
            if (row == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // RELATIVE_PATH is used as the public directory type, e.g. DIRECTORY_NOTIFICATIONS;
            // mkdirs lets a write-mode open create the file.
            File dir = Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            return ParcelFileDescriptor.open(new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
