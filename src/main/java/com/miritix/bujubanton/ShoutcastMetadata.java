package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public class ShoutcastMetadata
  {
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

  public int currentListeners;
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  String songTitle = "";

  static ShoutcastMetadata empty() { return EMPTY; }

  String getSongTitle() { return songTitle; }
  }
