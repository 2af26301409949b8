/*
 * Reports whether the shared external storage can be written, or at least read, from its current
 * mount state.
 */
package com.miritix.bujubanton;

import android.os.Environment;

/**
 * State of the shared storage that holds the audio cache.
 */
final class StorageState
  {
  static boolean isWritable()
    {
    // Writing needs a full read-write mount. A read-only mount, a missing or unmounted card, or
    // any other state gives false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

  static boolean isReadable()
    {
    String state = Environment.getExternalStorageState();
    // Also true for a read-only mount, so isReadable holds in every case where isWritable does.
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
  }
