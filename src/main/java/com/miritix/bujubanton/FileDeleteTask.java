/*
 * Runs File.delete on the AsyncTask background thread and hands its boolean to one DeleteCallback
 * on the main thread, so the caller never waits on disk work.
 */
package com.miritix.bujubanton;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the callback on the main thread whether it did.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
  {
  interface DeleteCallback
    {
    void onDeleted(boolean success);
    }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback)
    {
    this.callback = callback;
    }

  @Override
  protected Boolean doInBackground(String... paths)
    {
    // Only the first path is used; a missing file and a failed delete both come back as false.
    return new File(paths[0]).delete();
    }

  @Override
  protected void onPostExecute(Boolean success)
    {
    callback.onDeleted(success);
    }
  }
