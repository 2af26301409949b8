package com.miritix.bujubanton;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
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

  public int getCount() { return items.size(); }
  public AudioItem getItem(int index) { return null; }
  public AudioItem getCurrentItem() { return null; }
  public int getCurrentIndex() { return -1; }
  public void setCurrentIndex(int index) { }
  public boolean isValidIndex(int index) { return false; }
  public boolean isCurrentIndex(int index) { return false; }
  public boolean moveNext(AdvanceMode mode) { return false; }
  public boolean movePrevious() { return false; }
  public void shuffle() { }
  public boolean hasSameOrder(Playlist other) { return false; }
  public boolean isSamePlaylist(Playlist other) { return false; }
  public boolean matches(Playlist other) { return false; }
  public int indexOf(AudioItem item) { return -1; }
  public int indexOfUri(String uri) { return -1; }
  public String getItemKey(int index) { return null; }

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
