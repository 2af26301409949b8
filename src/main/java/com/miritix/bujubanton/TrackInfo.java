package com.miritix.bujubanton;

// SKELETON: signatures are the contract; bodies are to be written.
public class TrackInfo
  {
  public String title;
  public String artist;
  public String album;
  public String year;
  }
