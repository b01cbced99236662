/*
 * Gets the app's label in two steps: getLabelId reads the label's resource id from the application
 * info, and getLabel turns an id into its string.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;

/**
 * The app's label, used as the source name in share texts.
 */
public final class AppLabel
{
  /**
   * Only static helpers, so instances are never made.
   */
  private AppLabel()
  {
  }

  /** The label's string resource id from the manifest. */
  public static int getLabelId(Context context)
  {
    return context.getApplicationInfo().labelRes;
  }

  /** The label for that id. */
  public static String getLabel(Context context, int labelId)
  {
    return context.getString(labelId);
  }
}
