package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public class CacheItem
  {
  /** Download and playback states of a cached item, in one enum. */
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public Status state = Status.NONE;
  public boolean downloaded;
  public String filePath;

  static CacheItem create() { return new CacheItem(); }
  }
