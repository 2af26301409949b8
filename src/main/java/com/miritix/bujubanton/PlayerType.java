/*
 * Stored by name in PodcastPreferences, which falls back to STREAM.
 */
package com.miritix.bujubanton;

/**
 * How remote tracks are played: streamed, or downloaded into the audio cache first.
 */
enum PlayerType
  {
  STREAM,
  DOWNLOAD
  }
