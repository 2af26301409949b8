/*
 * Parses a Shoutcast server's status line into listener counts, stream status, bitrate and the
 * current song title. parse returns a new instance on success and null on a malformed line.
 * empty() provides one shared placeholder that callers can test by identity.
 */
package com.miritix.bujubanton;

/**
 * A stream server's Shoutcast status page (7.html), whose body is the line
 * "current,status,peak,max,unique,bitrate,song title". The song title may itself hold commas.
 */
public class ShoutcastMetadata
  {
  /**
   * One instance for the whole process; its numbers are 0 and its title is empty.
   */
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

  public int currentListeners;
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  /**
   * Starts as an empty string rather than null, so the shared EMPTY instance also answers
   * getSongTitle with "".
   */
  String songTitle = "";

  /**
   * The one instance that stands for "no metadata"; callers compare against it by reference.
   */
  static ShoutcastMetadata empty()
    {
    return EMPTY;
    }

  String getSongTitle()
    {
    return songTitle;
    }

  /**
   * The metadata of a status page, or null when its line has fewer than seven fields or a
   * number that does not parse. The page's HTML tags are dropped first.
   */
  static ShoutcastMetadata parse(String page)
    {
    // The limit of 7 stops splitting after the sixth comma. For "5,1,10,100,3,128,Song, Part 2"
    // the title is "Song, Part 2", while the numbers are 5, 1, 10, 100, 3 and 128.
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    // A line with six fields or fewer, including an empty page that splits into one field, yields
    // null.
    if (fields.length < 7)
      return null;
    ShoutcastMetadata metadata = new ShoutcastMetadata();
    try
      {
      // Each number is trimmed first, so spaces around the commas do not make parseInt fail.
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.status = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
      }
    catch (NumberFormatException e)
      {
      return null;
      }
    // The title is kept untrimmed apart from the trailing whitespace that the trim of the whole
    // page already removed.
    metadata.songTitle = fields[6];
    return metadata;
    }
  }
