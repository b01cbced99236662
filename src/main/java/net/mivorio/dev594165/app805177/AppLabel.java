package net.mivorio.dev594165.app805177;

import android.content.Context;

/**
 * The app's label, used as the source name in share texts.
 */
public final class AppLabel
{
  private AppLabel()
  {
  }

  /** The label's string resource id from the manifest, 0 when the label is plain text. */
  public static int getLabelId(Context context)
  {
    return context.getApplicationInfo().labelRes;
  }

  /** The label for that id; without a valid id, the label as the package manager shows it. */
  public static String getLabel(Context context, int labelId)
  {
    if (labelId > 0)
    {
      return context.getString(labelId);
    }

    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
