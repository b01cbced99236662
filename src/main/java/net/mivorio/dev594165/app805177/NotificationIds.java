/*
 * Hands out increasing ints from one atomic counter, so concurrent callers never get the same id.
 */
package net.mivorio.dev594165.app805177;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for notifications and request codes for PendingIntents. PendingIntents with equal intents
 * and equal request codes are shared, so each caller takes a fresh code from nextId().
 */
public final class NotificationIds
{
  /** The id of AudioService's playback notification; nextId() never returns it. */
  static final int PLAYBACK = 1;

  /**
   * The start is derived from the clock and lies between 1000 and 1000999, so it differs from run
   * to run.
   */
  private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() % 1000000) + 1000);

  private NotificationIds()
  {
  }

  public static int nextId()
  {
    return next.getAndIncrement();
  }
}
