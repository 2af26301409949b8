/*
 * As an IntentService it handles one intent at a time off the main thread. The static read is also
 * usable on its own, with the same result or exception. The reply echoes the file name and the
 * merge flag from the request, so the receiver can tell which file the result belongs to and
 * whether merging was asked for.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file EXTRA_FILENAME of the app's files (written by AudioCacheSaver) into a new map,
 * registers it under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService
  {
  public AudioCacheLoader()
    {
    super("AudioCacheLoader");
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result;
    try
      {
      // Only a map that is read and parsed completely is registered; any exception leaves the
      // registration untouched.
      AudioCacheService.registerCache(fileName, read(this, fileName));
      result = "LOADED";
      }
    catch (FileNotFoundException e)
      {
      result = "FILE_NOT_FOUND";
      }
    catch (IOException | JSONException e)
      {
      result = "ERROR";
      }
    // The action is the prefix plus the result, for example the prefix followed by FILE_NOT_FOUND.
    Intent reply = new Intent("com.miritix.bujubanton.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    // A request without the merge flag is answered with false.
    reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

  static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = context.openFileInput(fileName);
    try
      {
      byte[] buffer = new byte[8192];
      // The bytes are all collected before decoding, so a multi-byte UTF-8 character split between
      // two 8192-byte reads still decodes whole.
      for (int count; (count = in.read(buffer)) != -1; )
        bytes.write(buffer, 0, count);
      }
    finally
      {
      in.close();
      }
    return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")), AudioCacheService.defaultCacheSize());
    }
  }
