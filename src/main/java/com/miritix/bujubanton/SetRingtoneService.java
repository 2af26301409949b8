package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures are the contract; bodies are to be written.
public class SetRingtoneService extends IntentService
  {
  public SetRingtoneService() { super("SetRingtoneService"); }

  @Override protected void onHandleIntent(Intent intent) { }
  }
