/*
 * Keys are item URIs throughout. The methods mirror those of AudioCacheMap, and StatusCallback has
 * the shape its statusCallback field is called with whenever a status or downloaded flag changes.
 */
package com.miritix.bujubanton;

/**
 * The cache queries and updates that AudioCacheService offers its bound clients.
 */
public interface AudioCacheCallback
  {
  interface StatusCallback
    {
    /**
     * Receives the changed item's key and its current status.
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
    }

  String getCachePath();
  CacheItem getCacheItem(String key);
  boolean containsItem(String key);
  boolean isDownloaded(String key);
  String getItemPath(String key);
  String getTempPath(String key);
  String getCachedFilePath(String path);
  void setItemComplete(String key, boolean complete);
  void setItemStatus(String key, CacheItem.Status status);
  void setItemProgress(String key, int progress);
  void updateItemProgress(String key, int progress, CacheItem.Status status);
  void setResumePosition(String key, int position);
  }
