/*
 * Repeats a main-thread action every 500 ms, the first time half a second after start, until stop.
 */
package com.miritix.bujubanton;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action on the main thread every half second between start and stop.
 */
final class BlinkTimer
  {
  private static final long INTERVAL_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;
  private boolean running;

  private final Runnable tick = new Runnable()
    {
    @Override
    public void run()
      {
      // Checking running ends the chain when the action itself calls stop.
      if (running)
        {
        action.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
        }
      }
    };

  BlinkTimer(Runnable action)
    {
    this.action = action;
    }

  void start()
    {
    // A second start while running does nothing, so only one chain ever runs.
    if (!running)
      {
      running = true;
      handler.postDelayed(tick, INTERVAL_MILLIS);
      }
    }

  void stop()
    {
    running = false;
    handler.removeCallbacks(tick);
    }
  }
