/*
 * Sets one track as the device's default ringtone, notification or alarm sound, working off the
 * intent queue one request at a time. onHandleIntent reads the item, the assets folder and the
 * sound type from the intent, and hands them to setAsSound. setAsSound copies the audio into the
 * shared folder for that type, registers the copy with the media store, flags its type and makes
 * it the default. The outcome goes back to the app's own components as a local broadcast.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets one track as the default ringtone, notification or alarm sound: copies it into the shared
 * sound folder of that type, registers the copy with the media store and makes it the default.
 * Answers with a local RINGTONE_SET broadcast, which names the sound type in SOUND_TYPE_LABEL, or
 * with ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
  {
  private static final String PREFIX = "com.miritix.bujubanton.SetRingtoneService.";
  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String EXTRA_SOUND_TYPE_LABEL = PREFIX + "SOUND_TYPE_LABEL";
  static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ACTION_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() { super("SetRingtoneService"); }

  @Override protected void onHandleIntent(Intent intent)
    {
    // A missing item skips all work, leaves sound null and so produces the ERROR broadcast.
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // Without the extra the sound is treated as a ringtone, which also selects the ringtone folder
    // and label below.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

    // Stays null when the item is missing, when any step throws IOException, or when the media
    // store refuses the entry; each of these cases answers with ERROR.
    Uri sound = null;
    if (item != null)
      {
      try
        {
        sound = setAsSound(item, folder, type);
        }
      catch (IOException e)
        {
        // The exception is not passed on: the null sound is all the caller learns, through the
        // ERROR action.
        e.printStackTrace();
        }
      }

    Intent result = new Intent(sound != null ? ACTION_RINGTONE_SET : ACTION_ERROR);
    // CATEGORY_DEFAULT lets a receiver whose filter lists the default category match this
    // broadcast.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    if (sound != null)
      result.putExtra(EXTRA_SOUND_TYPE_LABEL, getString(getSoundTypeLabel(type)));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

  /**
   * Returns the media store URI of the copy, or null when the media store refuses it. A bundled
   * track is read from the assets as folder/uri; any other item's uri is a file path. Since
   * Android 10 apps may not write the shared folders or name a file in the media store (DATA):
   * the entry is made with the folder and name, and the copy is written through it.
   */
  private Uri setAsSound(AudioItem item, String folder, int type) throws IOException
    {
    // Only the last path segment is kept, so "music/evening.wav" becomes "evening.wav" both in the
    // shared folder and in the media store.
    String name = new File(item.uri).getName();
    // Either stream is closed by the finally below, whichever branch runs and whether or not it
    // throws.
    InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
    try
      {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // The MIME type comes from the lower-cased text after the last dot, so "Song.WAV" is looked
      // up as "wav". A name with no dot is looked up whole, because lastIndexOf returns -1 and
      // substring(0) keeps the full name.
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
      // Exactly one of the three flags is true for the three known types. Any other type sets none
      // of them, yet it still goes to the ringtone folder through getSoundDirectory.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

      Uri sound;
      if (Build.VERSION.SDK_INT >= 29)
        {
        // RELATIVE_PATH and DISPLAY_NAME take the place of a file path here. The media store
        // places the file itself, and the bytes are written only after insert has returned the
        // entry's URI.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory(type));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound != null)
          copy(in, getContentResolver().openOutputStream(sound));
        }
      else
        {
        // Before Android 10 the order is reversed: the file is written to the public folder first,
        // and only then is it registered by its absolute path in DATA.
        File target_dir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        // The result of mkdirs is ignored. A folder that cannot be made shows up as an IOException
        // when FileOutputStream is opened.
        target_dir.mkdirs();
        File target = new File(target_dir, name);
        copy(in, new FileOutputStream(target));
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }

      // The copy becomes the default only when the media store accepted it. Otherwise null is
      // returned and the caller broadcasts ERROR.
      if (sound != null)
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      return sound;
      }
    finally
      {
      in.close();
      }
    }

  /**
   * Closes out even when reading or writing fails, but never closes in, which stays with the
   * caller.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException
    {
    try
      {
      // Bytes are streamed 8 KB at a time, so a track of any length needs only this one buffer.
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
        out.write(buffer, 0, count);
      }
    finally
      {
      out.close();
      }
    }

  /**
   * Maps the sound type to the standard shared folder name. Any type other than notification or
   * alarm falls back to the ringtones folder.
   */
  private static String getSoundDirectory(int type)
    {
    switch (type)
      {
      case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
      default: return Environment.DIRECTORY_RINGTONES;
      }
    }

  /**
   * The same words as the screen's labels of the sound types.
   */
  private static int getSoundTypeLabel(int type)
    {
    // Uses the same fallback as getSoundDirectory, so an unknown type is labelled and stored as a
    // ringtone.
    switch (type)
      {
      case RingtoneManager.TYPE_NOTIFICATION: return R.string.notification_sound;
      case RingtoneManager.TYPE_ALARM: return R.string.alarm_sound;
      default: return R.string.ringtone;
      }
    }
  }
