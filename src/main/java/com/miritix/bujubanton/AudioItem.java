/*
 * Describes one playlist track and its kind, and gives it an identity made of type and uri only,
 * so that equal tracks from different lists match. Items travel between components as Parcelables,
 * written and read back field by field in one fixed order.
 */
package com.miritix.bujubanton;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name in the playlist's asset folder, a file path, or an
 * http(s) address, as its type says.
 */
public class AudioItem implements Parcelable
  {
  /**
   * The names are the values of the track-type resource arrays.
   */
  public enum Type
    {
    /**
     * Played from the playlist's asset folder: AudioService opens it as folder/uri.
     */
    ASSET("asset"),
    FILE("file"),
    URL("url"),
    STREAM("stream"),
    M3U("m3u");

    /**
     * The string stored for the type. fromValue matches against it; the parcel code uses the enum
     * name instead.
     */
    final String value;

    Type(String value)
      {
      this.value = value;
      }

    public boolean isLiveStream()
      {
      return this == STREAM;
      }

    /**
     * A remote playlist, which expanding replaces by its entries.
     */
    public boolean isRemotePlaylist()
      {
      return this == M3U;
      }

    /**
     * An unknown value gives null.
     */
    static Type fromValue(String value)
      {
      // A linear, case-sensitive scan. A null or unknown value matches nothing and falls through
      // to null.
      for (Type type : values())
        if (type.value.equals(value))
          return type;
      return null;
      }
    }

  /**
   * A single shared instance with an empty uri and FILE type. isSame counts it equal to any FILE
   * item whose uri is also empty.
   */
  private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type)
    {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
    }

  /**
   * Stands for "no item": it is the same as no real item.
   */
  static AudioItem none()
    {
    return NONE;
    }

  /**
   * False when a is null, so two nulls are not the same.
   */
  static boolean same(AudioItem a, AudioItem b)
    {
    return a != null && a.isSame(b);
    }

  boolean isSame(AudioItem other)
    {
    // Title, description and the tag fields don't count. Two items with null uris and the same
    // type are the same.
    return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

  boolean isAsset()
    {
    return type == Type.ASSET;
    }

  /**
   * A remote file, which the audio cache can keep.
   */
  boolean isDownloadable()
    {
    return type == Type.URL;
    }

  boolean hasShareableUri()
    {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

  @Override
  public int describeContents()
    {
    return 0;
    }

  @Override
  public void writeToParcel(Parcel out, int flags)
    {
    // The write order here must match the read order in createFromParcel, field for field.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    // Written by enum name, not by value, and null stays null.
    out.writeString(type == null ? null : type.name());
    }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
    @Override
    public AudioItem createFromParcel(Parcel in)
      {
      // Java evaluates arguments left to right, so these three reads take uri, title and
      // description in their written order.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      String type = in.readString();
      // valueOf throws IllegalArgumentException for a name that no constant has.
      item.type = type == null ? null : Type.valueOf(type);
      return item;
      }

    @Override
    public AudioItem[] newArray(int size)
      {
      return new AudioItem[size];
      }
    };
  }
