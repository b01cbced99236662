/*
 * Gives every screen the same startup sequence and the same Up navigation. onCreate asks the
 * subclass to inflate its layout and then adopts the toolbar as the action bar. onPostCreate
 * reports the themed primary color through onToolbarSwatchReady and schedules onDelayedAdLoad on a
 * main-thread Handler, which onDestroy cancels. Up goes to the first listed parent class name that
 * exists in this app and brings it back with CLEAR_TOP.
 */
package net.mivorio.dev594165.app805177;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate calls the subclass's setContentView() hook and sets up
 * the toolbar of that layout (R.id.toolbar), with Up only where a parent screen is reachable.
 * Once the subclass's onCreate has built its views, onToolbarSwatchReady gets the toolbar color,
 * and a little later onDelayedAdLoad lets the screen load its ads.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
  /**
   * One second passes between the end of creation and onDelayedAdLoad.
   */
  private static final long AD_LOAD_DELAY_MILLIS = 1000;

  /**
   * Created while the activity is constructed on the main thread, so the delayed runnable runs
   * there.
   */
  private final Handler handler = new Handler();

  /**
   * The same instance is both posted and removed, so removeCallbacks in onDestroy finds exactly
   * this runnable.
   */
  private final Runnable delayedAdLoad = new Runnable()
  {
    @Override
    public void run()
    {
      onDelayedAdLoad();
    }
  };

  /** Sets the screen's layout; onCreate calls it before the toolbar is looked up. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView();

    // When the toolbar is turned off, or the layout has no R.id.toolbar, nothing below runs and
    // the theme's own action bar setup stays.
    Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;

    if (toolbar != null)
    {
      setSupportActionBar(toolbar);

      // getSupportActionBar is non-null here because setSupportActionBar was just given a toolbar.
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /** Runs after the subclass's onCreate, so the controls the swatch colors exist by now. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);

    int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

    // A theme color of 0 is passed on as -1, meaning no toolbar color; the second argument is
    // always -1 from here.
    onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);

    // Posted on every onPostCreate, so a recreated activity schedules its own ad load again.
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
  }

  @Override
  protected void onDestroy()
  {
    // Removing the pending runnable keeps onDelayedAdLoad from running on a destroyed activity
    // when the screen closes within the delay.
    handler.removeCallbacks(delayedAdLoad);

    super.onDestroy();
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /**
   * Gets the toolbar color, or -1 for none, and the color for the controls drawn on it, where -1
   * means the screen takes it from its toolbar theme.
   */
  protected void onToolbarSwatchReady(int swatchColor, int windowColor)
  {
  }

  /** Called once, a moment after the screen is built; screens load their ads here. */
  public void onDelayedAdLoad()
  {
  }

  /**
   * The screens inflate their own items first. The base adds no items of its own; the flag
   * (false from every screen) selects none.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
  {
    // Delegates to the framework method with the given menu; the inflater and the flag are not
    // used here.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the Up button is handled here; for other items, or when no parent resolves, the
    // superclass decides.
    String parent = item.getItemId() == android.R.id.home ? findParent(this) : null;

    if (parent != null)
    {
      // CLEAR_TOP brings back an existing instance of the parent and closes the screens above it;
      // finish also ends this one.
      startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  protected boolean isParentReachable()
  {
    // Returning false keeps the Up arrow hidden unless a screen overrides this.
    return false;
  }

  /** Class names of the screens Up may lead to, in order of preference. */
  public String[] getParentClassNamesArray()
  {
    // An empty array makes findParent return null, so Up falls through to the superclass.
    return new String[0];
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected String getActivityTitleForAnalytics()
  {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics()
  {
    return getClass().getSimpleName();
  }

  /** The first parent class name that is an activity of this app, or null. */
  private static String findParent(MivorioActivity activity)
  {
    for (String name : activity.getParentClassNamesArray())
    {
      // resolveActivity returns null when no activity with that class name is registered for this
      // package, so listed names that are absent from the app are skipped.
      if (new Intent().setClassName(activity, name).resolveActivity(activity.getPackageManager()) != null)
      {
        return name;
      }
    }

    return null;
  }

  /**
   * Tells whether Up can lead anywhere from a screen. Each screen keeps one in a static field; the
   * answer is kept, since the app's activities do not change while it runs.
   */
  public static class ParentReachability
  {
    /**
     * null until the first check; after that the cached answer is returned whatever activity or
     * flavour is passed.
     */
    private Boolean reachable;

    /**
     * True when one of the activity's parent class names is an activity of this app. The flavour
     * names the look the parents belong to ("material"); this app has only that one.
     */
    public boolean isReachable(MivorioActivity activity, String flavour)
    {
      if (reachable == null)
      {
        // Only the activity passed on the first call is checked; later calls reuse this answer and
        // ignore the flavour.
        reachable = findParent(activity) != null;
      }

      return reachable;
    }
  }
}
