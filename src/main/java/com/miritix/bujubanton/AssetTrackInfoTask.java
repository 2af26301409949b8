/*
 * Each constructor fills only one of the two listener fields. The result of doInBackground, or
 * null on cancellation, is handed to report together with both fields.
 */
package com.miritix.bujubanton;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file, given as the asset's open descriptor, which the task
 * closes once the retriever has taken it.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
  {
  private TrackInfoTask.Listener listener;
  private TrackInfoListener trackInfoListener;

  AssetTrackInfoTask(TrackInfoTask.Listener listener)
    {
    this.listener = listener;
    }

  AssetTrackInfoTask(TrackInfoListener listener)
    {
    trackInfoListener = listener;
    }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
    // Only the first descriptor passed to execute is read.
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
      {
      // The start offset and length limit the retriever to the asset's own bytes within the file
      // the descriptor refers to.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      }
    catch (RuntimeException e)
      {
      release(retriever);
      return null;
      }
    finally
      {
      // This runs on both the failure and the success path, so the descriptor is closed before any
      // tags are read from the retriever.
      try
        {
        file.close();
        }
      catch (IOException e)
        {
        e.printStackTrace();
        }
      }
    return readTrackInfo(retriever);
    }

  @Override
  protected void onPostExecute(TrackInfo info)
    {
    report(listener, trackInfoListener, info);
    }

  @Override
  protected void onCancelled()
    {
    report(listener, trackInfoListener, null);
    }
  }
