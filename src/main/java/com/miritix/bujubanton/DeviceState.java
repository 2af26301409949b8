/*
 * Answers from StorageState whether cached files can be read and whether downloads may run.
 */
package com.miritix.bujubanton;

/**
 * What the device allows the cache to do now.
 */
final class DeviceState
  {
  static boolean isStorageReadable()
    {
    return StorageState.isReadable();
    }

  /**
   * Downloads go to shared storage, so they need it writable.
   */
  static boolean isDownloadAllowed()
    {
    return StorageState.isWritable();
    }
  }
