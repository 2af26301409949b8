/*
 * Saves one registered audio cache map to a private app file on an IntentService worker thread,
 * then reports the outcome by local broadcast. onHandleIntent enters the foreground first, looks
 * up the map by the file-name extra, passes it to write, and echoes the file name and
 * merge-and-delete flag in the reply. AudioCacheUpdater also uses write and startForeground, so
 * both services share one notification id.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.findCache) to that file in the
 * app's files, as a JSON array of its items, and broadcasts SAVED, or ERROR when there is no such
 * map or the write fails.
 */
public class AudioCacheSaver extends IntentService
  {
  /** The foreground notification of the cache file services, apart from the download one. */
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver()
    {
    // Names the worker thread that IntentService runs onHandleIntent on.
    super("AudioCacheSaver");
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    // Runs before the lookup, so the foreground call happens even when the work ends at once with
    // ERROR.
    startForeground(this);
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.findCache(fileName);
    // Only a write that returns normally changes this. A missing map and a thrown exception both
    // give the same ERROR reply.
    String result = "ERROR";
    if (map != null)
      {
      try
        {
        write(this, fileName, map);
        result = "SAVED";
        }
      catch (IOException | JSONException e)
        {
        // reported as ERROR
        }
      }
    // The action ends in SAVED or ERROR, so receivers register for each one separately.
    Intent reply = new Intent("com.miritix.bujubanton.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    // The flag passes through unchanged and is false when the request lacked it.
    reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

  static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
    {
    // The whole map is turned into bytes before the file is opened, so a JSONException leaves any
    // existing file as it was.
    byte[] bytes = map.toJson().toString().getBytes(Charset.forName("UTF-8"));
    // MODE_PRIVATE replaces the file's previous content instead of appending to it.
    OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    try
      {
      out.write(bytes);
      }
    finally
      {
      // Closed in finally, so the stream is released even when the write throws. A failing close
      // surfaces as IOException.
      out.close();
      }
    }

  /**
   * AudioCacheService starts the saver and the updater with startForegroundService, which on
   * Android 8.0 and later requires them to call startForeground soon after.
   */
  static void startForeground(Service service)
    {
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
    }
  }
