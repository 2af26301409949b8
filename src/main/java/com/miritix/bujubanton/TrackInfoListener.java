/*
 * Callback for a single track-info lookup, called once with the result.
 */
package com.miritix.bujubanton;

/**
 * Receives a file's metadata on the main thread; null when none could be read.
 */
interface TrackInfoListener
  {
  void onTrackInfo(TrackInfo trackInfo);
  }
