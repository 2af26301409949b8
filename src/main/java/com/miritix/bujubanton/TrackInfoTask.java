package com.miritix.bujubanton;

import android.os.AsyncTask;

// SKELETON: signatures are the contract; bodies are to be written.
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
  {
  interface Listener
    {
    void onPostExecute(AudioItem audioItemWithMetadata);
    void onCancelled();
    }
  }
