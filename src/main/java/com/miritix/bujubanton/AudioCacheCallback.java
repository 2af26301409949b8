package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public interface AudioCacheCallback
  {
  interface StatusCallback
    {
    void onStatusChanged(String fileName, CacheItem.Status status);
    }
  }
