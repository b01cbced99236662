/*
 * Reads the player's stream type from the default shared preferences under the key "StreamType".
 */
package net.mivorio.dev594165.app805177;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /** The stored stream type, STREAM when none is stored. */
  public static StreamType getStreamType(Context context)
  {
    // valueOf throws IllegalArgumentException when the stored string names no constant, so a
    // stored value must match a StreamType name exactly.
    return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("StreamType", StreamType.STREAM.name()));
  }
}
