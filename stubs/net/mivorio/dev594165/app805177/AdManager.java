package net.mivorio.dev594165.app805177;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (not part of this project's code): the real service would fill the
 * screens' content ad area. This plain replacement serves no ads, so it only hides that area.
 */
public final class AdManager
{
  private AdManager()
  {
  }

  /** Hides the ad area, since no ad comes. */
  public static void loadContentAd(Activity activity, LinearLayout adLayout)
  {
    adLayout.setVisibility(View.GONE);
  }

  /** There are no loaded ads to refresh. */
  public static void refreshAds()
  {
  }
}
