package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures are the contract; bodies are to be written.
public class AudioCacheSaver extends IntentService
  {
  public AudioCacheSaver() { super("AudioCacheSaver"); }

  @Override protected void onHandleIntent(Intent intent) { }
  }
