/*
 * Static helpers that resolve theme attributes to colors or resource ids, returning 0 when an
 * attribute does not resolve, and derive contrast and faded colors from given colors.
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors and resources read from the current theme.
 */
public final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /** The color an attribute of the context's theme names, or 0 when it is not set. */
  public static int getAttrColor(Context context, int attr)
  {
    TypedValue value = new TypedValue();

    if (!context.getTheme().resolveAttribute(attr, value, true))
    {
      return 0;
    }

    // An attribute pointing at a color resource yields a resourceId to load. A literal color has
    // resourceId 0 and its value in data. Passing true follows chained references.
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }

  /** The resource id an attribute of the context's theme names, or 0 when it is not set. */
  public static int getAttrResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();

    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The colorPrimary of the given theme. */
  public static int getThemePrimaryColor(Context context, int themeResId)
  {
    // Wrapping the context in the given theme makes colorPrimary come from that theme rather than
    // the context's own.
    return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
  }

  /** Black on light colors, white on dark ones. */
  public static int getContrastColor(int color)
  {
    // Luminance runs from 0 to 1; for example, pure yellow is about 0.93 and gets black, while
    // pure blue is about 0.07 and gets white.
    return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
  }

  /** The active color halfway faded into the primary color. */
  public static int getInactiveColor(int primaryColor, int activeColor)
  {
    // A ratio of 0.5 averages each channel; for example, white active on a black primary gives mid
    // gray with full alpha.
    return ColorUtils.blendARGB(activeColor, primaryColor, 0.5f);
  }
}
