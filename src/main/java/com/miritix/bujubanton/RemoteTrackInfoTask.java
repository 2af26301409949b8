package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata>
  {
  interface Listener
    {
    default void onPostExecute(ShoutcastMetadata metadata) { onMetadata(metadata); }
    default void onCancelled() { }
    default void onMetadata(ShoutcastMetadata metadata) { }
    default void onError(String url, int errorCode) { }
    }

  RemoteTrackInfoTask(Listener listener) { }

  @Override protected ShoutcastMetadata doInBackground(String... urls) { return null; }
  }
