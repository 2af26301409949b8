package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures are the contract; bodies are to be written.
public class AudioCacheLoader extends IntentService
  {
  public AudioCacheLoader() { super("AudioCacheLoader"); }

  @Override protected void onHandleIntent(Intent intent) { }
  }
