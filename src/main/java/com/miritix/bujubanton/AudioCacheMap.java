package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public class AudioCacheMap
  {
  public interface EvictionCallback
    {
    void onEvicted(String evictedFileName, String evictedFilePath, boolean success);
    }

  static final AudioCacheMap empty = new AudioCacheMap(0, null);

  EvictionCallback evictionCallback;
  AudioCacheCallback.StatusCallback statusCallback;

  AudioCacheMap(int capacity, EvictionCallback evictionCallback) { this.evictionCallback = evictionCallback; }

  boolean containsItem(String key) { return false; }
  CacheItem getItem(String key) { return CacheItem.create(); }
  boolean isDownloaded(String key) { return false; }
  String getItemPath(String key) { return ""; }
  String getTempPath(String key) { return ""; }
  CacheItem.Status getItemStatus(String key) { return CacheItem.Status.NONE; }
  String getDirectoryPath() { return ""; }
  String createItemPath(String key) { return ""; }
  void setItemPath(String key, String path) { }
  void setItemComplete(String key, boolean complete) { }
  void setItemStatus(String key, CacheItem.Status status) { }
  void setItemProgress(String key, int progress) { }
  void updateItemProgress(String key, int error, CacheItem.Status status) { }
  void mergeFrom(AudioCacheMap other) { }
  }
