/*
 * Repeating main-thread ticker. start posts a self-rescheduling runnable to a main-looper handler,
 * and each run queues the next one 500 ms later. stop removes the queued run to break the chain.
 */
package net.mivorio.dev594165.app805177;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second from start() until stop().
 */
public class BlinkHelper
{
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable blink;

  public BlinkHelper(final Runnable runnable)
  {
    blink = new Runnable()
    {
      @Override
      public void run()
      {
        runnable.run();
        // The interval counts from the end of each run, so a slow runnable stretches the cycle.
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  /** Starting again restarts the cycle, so only one chain ever runs. */
  public void start()
  {
    handler.removeCallbacks(blink);
    handler.post(blink);
  }

  public void stop()
  {
    handler.removeCallbacks(blink);
  }
}
