/*
 * Holds the title, artist, album and year tags of a track, either filled in one at a time or
 * copied from an AudioItem.
 */
package com.miritix.bujubanton;

/**
 * The tags read from an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo
  {
  public String title;
  public String artist;
  public String album;
  public String year;

  TrackInfo()
    {
    }

  /**
   * Copies the four tag fields as they stand, so null fields on the item stay null here.
   */
  TrackInfo(AudioItem item)
    {
    title = item.title;
    artist = item.artist;
    album = item.album;
    year = item.year;
    }
  }
