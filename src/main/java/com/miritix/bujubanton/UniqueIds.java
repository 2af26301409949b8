/*
 * Hands out increasing integers that differ for the life of the process, for use as PendingIntent
 * request codes.
 */
package com.miritix.bujubanton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within a run of the app, for PendingIntents that must not match.
 */
final class UniqueIds
  {
  /**
   * Starts at 1000, so the first next() returns 1001 and each later call returns one more.
   */
  private static final AtomicInteger lastId = new AtomicInteger(1000);

  static int next()
    {
    // The atomic increment gives every caller its own value, even when several threads call at
    // once.
    return lastId.incrementAndGet();
    }
  }
