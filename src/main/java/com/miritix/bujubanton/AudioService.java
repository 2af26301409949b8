package com.miritix.bujubanton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures are the contract; bodies are to be written.
public class AudioService extends Service
  {
  public enum PlayerState { Stopped, Preparing, Playing, Paused }

  static final String ACTION_START = "com.miritix.bujubanton.audio.action.START";
  static final String ACTION_PLAY = "com.miritix.bujubanton.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.miritix.bujubanton.audio.action.PAUSE";
  static final String ACTION_STOP = "com.miritix.bujubanton.audio.action.STOP";
  static final String ACTION_NEXT = "com.miritix.bujubanton.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "com.miritix.bujubanton.audio.action.PREVIOUS";

  /** Milliseconds to start the next played track at. */
  public int trackOffset;

  static void onPlaylistLoaded(Playlist playlist) { }
  static void onPlaylistExpanded(Playlist playlist) { }

  @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

  String getPlayAction() { return ACTION_PLAY; }
  String getPauseAction() { return ACTION_PAUSE; }
  String getStopAction() { return ACTION_STOP; }
  String getNextAction() { return ACTION_NEXT; }
  String getPreviousAction() { return ACTION_PREVIOUS; }

  Playlist getPlaylist() { return null; }
  void setPlaylist(Playlist playlist) { }
  AudioItem getCurrentItem() { return null; }
  String getNowPlayingText() { return ""; }
  PlayerState getState() { return PlayerState.Stopped; }
  boolean isPlaying() { return false; }
  boolean isPaused() { return false; }
  boolean isStopped() { return true; }
  boolean isPrepared() { return false; }
  boolean isStreaming() { return false; }
  int getCurrentPosition() { return -1; }
  int getDuration() { return -1; }
  void seekTo(int millis) { }
  void setAutoResume(boolean autoResume) { }
  Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
  void setRepeatMode(Playlist.RepeatMode mode) { }
  Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
  }
