/*
 * Base class for background track-info lookups, giving them shared helpers that read tags through
 * a MediaMetadataRetriever and report the result. readTrackInfo must be called only after the
 * retriever has a data source, and the retriever cannot be used after it returns. report then
 * sends the TrackInfo, or null, to whichever of the two callbacks the task was given.
 */
package com.miritix.bujubanton;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, which run in the background and report on the main thread, so
 * that the screen can hold and cancel whichever one runs. The file lookups read the tags through
 * a MediaMetadataRetriever and report to one of two listeners: a Listener gets an AudioItem
 * carrying the tags, or onCancelled when they could not be read or the task was cancelled; a
 * TrackInfoListener gets the tags, or null in both cases.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
  {
  /**
   * The AudioItem-based callback: onPostExecute receives the tags, and onCancelled stands in for
   * any failure or cancellation.
   */
  interface Listener
    {
    void onPostExecute(AudioItem audioItemWithMetadata);
    void onCancelled();
    }

  /**
   * The tags of the retriever's data source, once set; the retriever is released.
   */
  static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
    {
    TrackInfo info = new TrackInfo();
    // A tag the file does not carry comes back as null and is stored as null, which keeps the
    // "null means no such tag" rule of TrackInfo.
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // The retriever is released before returning, so the caller must not use it again or release
    // it a second time.
    release(retriever);
    return info;
    }

  static void release(MediaMetadataRetriever retriever)
    {
    try
      {
      // The release failure is only logged, which lets readTrackInfo always return the tags it has
      // already read.
      retriever.release();
      }
    catch (IOException e)
      {
      e.printStackTrace();
      }
    }

  /**
   * Hands a file's tags to whichever listener the task has; null stands for tags that could not
   * be read and for a cancelled task.
   */
  static void report(Listener listener, TrackInfoListener trackInfoListener, TrackInfo info)
    {
    // The TrackInfoListener wins when both are set. When it is null, listener must be non-null, or
    // the calls below throw.
    if (trackInfoListener != null)
      trackInfoListener.onTrackInfo(info);
    else if (info == null)
      listener.onCancelled();
    else
      {
      // Only the title goes through the constructor, with the other constructor arguments null;
      // artist, album and year are then set on the fields.
      AudioItem item = new AudioItem(null, info.title, null, null);
      item.artist = info.artist;
      item.album = info.album;
      item.year = info.year;
      listener.onPostExecute(item);
      }
    }
  }
