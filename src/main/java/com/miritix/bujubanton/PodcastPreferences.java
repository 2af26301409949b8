/*
 * Reads the player type from private shared preferences, where it is stored by enum constant name.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences
  {
  private static final String PREFS_NAME = "com.miritix.bujubanton.PodcastPreferences";
  private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

  static PlayerType getPlayerType(Context context)
    {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Gives STREAM when nothing is stored. A stored name that is not a PlayerType makes valueOf
    // throw IllegalArgumentException.
    return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
  }
