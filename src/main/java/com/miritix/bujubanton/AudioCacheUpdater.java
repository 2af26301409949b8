/*
 * Marks one cache item as downloaded in a named cache file and saves that file, working on an
 * IntentService worker thread. It picks the map to change in order: the registered in-memory map,
 * then the file's contents, then a fresh map. It then reuses AudioCacheSaver for the foreground
 * notification and the write, and echoes the request's key, path and autoplay extras in its reply.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME, which is not the current one: in the map registered under that name,
 * or else in the map read from the file (a new one when there is no file), then saves the file.
 * Broadcasts SAVED, or ERROR when the file can't be read or written.
 */
public class AudioCacheUpdater extends IntentService
  {
  public AudioCacheUpdater()
    {
    super("AudioCacheUpdater");
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    // Shares the saver's notification id, so the foreground call is met the same way.
    AudioCacheSaver.startForeground(this);
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
    String result = "ERROR";
    try
      {
      AudioCacheMap map = AudioCacheService.findCache(fileName);
      // The registered map comes first, so an open cache's in-memory state is changed and saved.
      // Otherwise the file is read if it exists, and a missing file gives an empty map with the
      // default size.
      if (map == null)
        map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      // The three setters together record the item as fully downloaded at path. All three run
      // before the single write below.
      map.setItemPath(key, path);
      map.setItemComplete(key, true);
      map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
      // The whole map is rewritten, not just the changed item.
      AudioCacheSaver.write(this, fileName, map);
      result = "SAVED";
      }
    catch (IOException | JSONException e)
      {
      // reported as ERROR
      }
    // The reply goes out whatever the result, with the action ending in SAVED or ERROR.
    Intent reply = new Intent("com.miritix.bujubanton.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_KEY, key);
    reply.putExtra(AudioCacheService.EXTRA_PATH, path);
    reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    // The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
    // result. A null extra is passed on as null.
    reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
  }
