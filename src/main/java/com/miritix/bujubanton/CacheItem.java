/*
 * Holds the cache state of one map item, both its download and its playback.
 */
package com.miritix.bujubanton;

/**
 * The cache state of one item of an AudioCacheMap, which keys it by its URI.
 */
public class CacheItem
  {
  /** Download and playback states of a cached item, in one enum. */
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * A new item starts as NONE, not downloaded, with no path and zero progress and position.
   */
  public Status state = Status.NONE;
  /** True once the file at filePath holds the whole download. */
  public boolean downloaded;
  public String filePath;
  /** Download progress in percent. */
  public int progress;
  /** Playback position to resume at, in milliseconds. */
  public int resumePosition;
  /** When the item last changed (System.currentTimeMillis()); a merge keeps the newer copy. */
  long changeTime;

  /**
   * Returns a fresh item each time, never a shared one.
   */
  static CacheItem create()
    {
    return new CacheItem();
    }
  }
