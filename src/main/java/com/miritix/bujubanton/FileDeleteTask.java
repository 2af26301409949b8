package com.miritix.bujubanton;

import android.os.AsyncTask;

// SKELETON: signatures are the contract; bodies are to be written.
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
  {
  interface DeleteCallback
    {
    void onDeleted(boolean success);
    }

  FileDeleteTask(DeleteCallback callback) { }

  @Override protected Boolean doInBackground(String... paths) { return false; }
  }
