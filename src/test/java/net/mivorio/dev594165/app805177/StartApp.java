/*
 * Launches, one at a time, every activity the package manager resolves for a launcher intent
 * limited to the app's package, and prints what each shows. For each screen it first runs setup
 * and then the host's services, and only then reads the views. It lays out the list at a fixed
 * size so its rows exist, then prints the toolbar title, each row's text and the names of the
 * player controls that are shown. Nothing is asserted; standard output is the whole result.
 */
package net.mivorio.dev594165.app805177;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see README): launches each screen from the manifest's launcher
 * entries, as the launcher does, and prints what it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Only ids whose view exists and isShown are printed, by resource entry name. A screen without
     * one of them simply leaves it out of the controls line.
     */
    private static final int[] CONTROLS = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
            R.id.indicator_repeat, R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total};

    @Test
    public void launchEachScreen() throws Exception {
        AppHost host = new AppHost(1000);
        // setPackage limits resolution to this app's own activities; the action and category match
        // what a launcher queries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Copies the query intent and fixes the component, so each screen still receives the
            // launcher's action and category.
            Intent launch = new Intent(main).setClassName(host.app, entry.activityInfo.name);
            // setup() carries the activity through create, start, postCreate, resume and visible.
            // Class.forName throws if a manifest entry names a class missing from the test
            // classpath, and asSubclass throws if it is not an Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    launch).setup().get();
            // Runs once per screen, after setup and before any view is read, so the printed state
            // includes whatever runServices leaves behind.
            host.runServices();
            System.out.println("== " + entry.activityInfo.name);
            // Every launcher screen must have a Toolbar with id toolbar; without one, getTitle on
            // null throws NullPointerException.
            System.out.println("title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The list is laid out at 480 by 800 so RecyclerView creates children for the rows
            // that fit. getChildCount then counts only those rows, not every adapter item.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            StringBuilder controls = new StringBuilder("controls:");
            for (int id : CONTROLS) {
                View control = screen.findViewById(id);
                // isShown also needs every ancestor to be visible, so a VISIBLE control inside a
                // hidden parent is left out.
                if (control != null && control.isShown()) {
                    controls.append(' ').append(screen.getResources().getResourceEntryName(id));
                }
            }
            System.out.println(controls);
            TextView title = screen.findViewById(R.id.track_title);
            if (title != null && title.isShown()) {
                System.out.println("track title: " + title.getText());
            }
        }
    }
}
