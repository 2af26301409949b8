/*
 * Reads a local file's tags off the main thread with MediaMetadataRetriever. The result, or null,
 * goes to whichever of the two listener kinds the constructor set; the other one stays null.
 */
package com.miritix.bujubanton;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of the audio file at the given path.
 */
class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo>
  {
  private TrackInfoTask.Listener listener;
  private TrackInfoListener trackInfoListener;

  LocalTrackInfoTask(TrackInfoTask.Listener listener)
    {
    this.listener = listener;
    }

  LocalTrackInfoTask(TrackInfoListener listener)
    {
    trackInfoListener = listener;
    }

  @Override
  protected TrackInfo doInBackground(String... paths)
    {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
      {
      // A path the retriever cannot open throws a RuntimeException. The retriever is then
      // released, and null reaches the listeners through onPostExecute.
      retriever.setDataSource(paths[0]);
      }
    catch (RuntimeException e)
      {
      release(retriever);
      return null;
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
    // A cancel reports null too, so a listener hears back whether or not the task ran to the end.
    report(listener, trackInfoListener, null);
    }
  }
