/*
 * Records the status values that one screen's playlist manager writes to its preferences file, so
 * a test can check their order step by step.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Every status a playlist manager ("Audio539791" or "Audio539784") stores, in order. */
final class StatusLog implements SharedPreferences.OnSharedPreferenceChangeListener
  {
  private final List<PlaylistStatus> statuses = new ArrayList<>();

  StatusLog(Context context, String screen)
    {
    // Android holds such listeners only weakly, so the caller must keep a reference to the log for
    // it to go on hearing changes.
    context.getSharedPreferences("com.miritix.bujubanton." + screen + ".PlaylistManager", 0).registerOnSharedPreferenceChangeListener(this);
    }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
    statuses.add(PlaylistStatus.valueOf(preferences.getString(key, null)));
    }

  /** The statuses since the last call. */
  List<PlaylistStatus> take()
    {
    List<PlaylistStatus> taken = new ArrayList<>(statuses);
    statuses.clear();
    return taken;
    }
  }
