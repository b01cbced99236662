/*
 * Launches Audio323601 through a launcher-style intent with an AppHost whose tracks all last one
 * second, then checks the built screen's views and lifecycle. launch returns the controller so
 * tests can drive pause, stop and destroy. The Glide test reads the decode format the app's module
 * chose.
 */
package net.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app as a whole: a screen opens from its launcher entry; Glide starts with the app's module. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static ActivityController<Audio323601> launch(AppHost host) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio323601.class.getName());
        // setup() runs create, start, postCreate, resume and visible, so the views exist when the
        // controller returns.
        return Robolectric.buildActivity(Audio323601.class, launch).setup();
    }

    @Test
    public void screenOpensFromLauncherWithTitleListAndControls() {
        AppHost host = new AppHost(1000);
        Audio323601 screen = launch(host).get();
        // Handles the services the screen started or bound during setup before its views are
        // checked.
        host.runServices();

        assertEquals(screen.getString(R.string.Audio323601_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // The list must hold one row per entry of the track_files array; for example, five entries
        // must give five items.
        assertEquals(screen.getResources().getStringArray(R.array.Audio323601_track_files).length,
                list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenCloses() {
        AppHost host = new AppHost(1000);
        ActivityController<Audio323601> controller = launch(host);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // Only lifecycle calls run between the two checks, so dropping the adapter has to come
        // from the teardown itself.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithArgb8888FromTheManifestModule() throws Exception {
        // decodeFormat is private, so it is read by reflection after Glide.get has built the
        // singleton for the app.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(new AppHost(1000).app)));
    }
}
