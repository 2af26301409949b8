package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures are the contract; bodies are to be written.
public class FileDownloader extends IntentService
  {
  public FileDownloader() { super("FileDownloader"); }

  @Override protected void onHandleIntent(Intent intent) { }
  }
