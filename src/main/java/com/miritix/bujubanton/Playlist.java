package com.miritix.bujubanton;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// SKELETON: signatures are the contract; bodies are to be written.
public class Playlist
  {
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  public enum PlaylistLoadMode { AUTOMATIC, MANUAL }
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  public String id;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String artwork;
  public String author;
  public String category;
  public String source;
  public String assetFolder;
  public String ownerClassName;
  public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  final List<AudioItem> items = new ArrayList<>();
  /** Playback order: indexes into items, shuffled in SHUFFLE mode. */
  private final List<Integer> order = new ArrayList<>();
  private int currentIndex = -1;

  public int getCount()
    {
    return items.size();
    }

  public AudioItem getItem(int index)
    {
    return isValidIndex(index) ? items.get(index) : null;
    }

  public AudioItem getCurrentItem()
    {
    return getItem(currentIndex);
    }

  public int getCurrentIndex()
    {
    return currentIndex;
    }

  /**
   * An index outside the list makes the playlist have no current item.
   */
  public void setCurrentIndex(int index)
    {
    currentIndex = isValidIndex(index) ? index : -1;
    }

  public boolean isValidIndex(int index)
    {
    return index >= 0 && index < items.size();
    }

  public boolean isCurrentIndex(int index)
    {
    return index != -1 && index == currentIndex;
    }

  void addItem(AudioItem item)
    {
    order.add(items.size());
    items.add(item);
    }

  /**
   * Moves to the next track of the playback order. A track that ends by itself (AUTOMATIC) is
   * repeated in ONE_TRACK mode. Past the last track the order starts again when a repeat mode is
   * on; otherwise the current index stays and false is returned.
   */
  public boolean moveNext(AdvanceMode mode)
    {
    if (items.isEmpty())
      return false;
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
      return true;
    int position = currentIndex == -1 ? -1 : order.indexOf(currentIndex);
    if (position + 1 < order.size())
      currentIndex = order.get(position + 1);
    else if (repeatMode != RepeatMode.OFF)
      currentIndex = order.get(0);
    else
      return false;
    return true;
    }

  /**
   * Moves to the previous track of the playback order; before the first it goes to the last when
   * a repeat mode is on, and otherwise stays and returns false.
   */
  public boolean movePrevious()
    {
    if (items.isEmpty())
      return false;
    int position = currentIndex == -1 ? 0 : order.indexOf(currentIndex);
    if (position > 0)
      currentIndex = order.get(position - 1);
    else if (repeatMode != RepeatMode.OFF)
      currentIndex = order.get(order.size() - 1);
    else
      return false;
    return true;
    }

  /**
   * Makes a new random playback order that starts with the current track, so playback goes on
   * through the others.
   */
  public void shuffle()
    {
    Collections.shuffle(order);
    if (currentIndex != -1)
      {
      order.remove(Integer.valueOf(currentIndex));
      order.add(0, currentIndex);
      }
    }

  /**
   * True when both play the same tracks in the same playback order.
   */
  public boolean hasSameOrder(Playlist other)
    {
    if (other == null || !matches(other))
      return false;
    for (int i = 0; i < order.size(); i++)
      if (!order.get(i).equals(other.order.get(i)))
        return false;
    return true;
    }

  public boolean isSamePlaylist(Playlist other)
    {
    return other != null && id != null && id.equals(other.id);
    }

  /**
   * True when both hold the same tracks in the same list order.
   */
  public boolean matches(Playlist other)
    {
    if (other == null || other.items.size() != items.size())
      return false;
    for (int i = 0; i < items.size(); i++)
      if (!items.get(i).isSame(other.items.get(i)))
        return false;
    return true;
    }

  public int indexOf(AudioItem item)
    {
    return items.indexOf(item);
    }

  public int indexOfUri(String uri)
    {
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).uri != null && items.get(i).uri.equals(uri))
        return i;
    return -1;
    }

  /**
   * The audio cache keys its items by URI.
   */
  public String getItemKey(int index)
    {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
    }

  public static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }
  public static void refreshSharedState() { }

  public static class PlaylistExpander
    {
    public String name;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String author;
    public String category;
    public String source;
    public String ownerClassName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public PlaylistExpander(Context context) { }
    public PlaylistExpander(String id, String title) { this.name = id; this.title = title; }
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
    public Playlist build() { return new Playlist(); }
    public void cancel() { }
    public boolean isCancelled() { return false; }
    public boolean isPending() { return false; }
    public boolean isRunning() { return false; }
    }

  public static class PlaylistStore
    {
    public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    public volatile LoaderState state = LoaderState.PENDING;
    public long timestamp;

    public PlaylistStore() { }
    public PlaylistStore(Playlist playlist) { }
    public void load(Context context, String filename) throws IOException { }
    public void save(Context context, String filename) throws IOException { }
    public Playlist toPlaylist(Context context) { return null; }
    public boolean isPending() { return state == LoaderState.PENDING; }
    public boolean isRunning() { return state == LoaderState.RUNNING; }
    public boolean isCancelled() { return state == LoaderState.CANCELLED; }
    public boolean isFailed() { return state == LoaderState.FAILED; }
    public boolean hasFailed() { return isFailed(); }
    }
  }
