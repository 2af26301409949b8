package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures are the contract; bodies are to be written.
public class AudioCacheUpdater extends IntentService
  {
  public AudioCacheUpdater() { super("AudioCacheUpdater"); }

  @Override protected void onHandleIntent(Intent intent) { }
  }
