/*
 * Static helper that turns milliseconds into a minutes-and-seconds string.
 */
package net.mivorio.dev594165.app805177;

/**
 * Formats a time in milliseconds as "m:ss", the style of the screens' "0:00". Minutes are not
 * wrapped into hours, and a negative (unknown) time shows as "0:00".
 */
public final class TimeFormat
{
  private TimeFormat()
  {
  }

  public static String format(int millis)
  {
    // For example, 125999 ms becomes 125 s after integer division, shown as "2:05", and 3,600,000
    // ms shows as "60:00".
    int seconds = Math.max(millis, 0) / 1000;

    return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
