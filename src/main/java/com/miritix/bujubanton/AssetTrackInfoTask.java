package com.miritix.bujubanton;

import android.content.res.AssetFileDescriptor;

// SKELETON: signatures are the contract; bodies are to be written.
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
  {
  AssetTrackInfoTask(TrackInfoTask.Listener listener) { }
  AssetTrackInfoTask(TrackInfoListener listener) { }

  @Override protected TrackInfo doInBackground(AssetFileDescriptor... files) { return null; }
  }
