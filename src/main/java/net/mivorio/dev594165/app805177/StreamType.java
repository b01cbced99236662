/*
 * Has one constant, STREAM, which is also the preference default.
 */
package net.mivorio.dev594165.app805177;

/**
 * How the player treats its tracks; the screens keep the user's choice from PodcastPreferences.
 */
public enum StreamType
{
  STREAM
}
