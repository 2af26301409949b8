package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo>
  {
  LocalTrackInfoTask(TrackInfoTask.Listener listener) { }
  LocalTrackInfoTask(TrackInfoListener listener) { }

  @Override protected TrackInfo doInBackground(String... paths) { return null; }
  }
