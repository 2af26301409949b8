/*
 * Holds a playlist's metadata and tracks, plus a separate playback order of track indexes that
 * moveNext, movePrevious and shuffle walk or rearrange. currentIndex names a position in items, or
 * -1, and never a position in order. PlaylistExpander builds a Playlist from resource arrays and
 * fetches remote M3U playlists inline. PlaylistStore writes a Playlist to a JSON file or reads one
 * back. Both nested loaders can be cancelled from another thread and check for a cancel between
 * steps. isExpandable keeps a process-wide cache of which type arrays hold remote playlists until
 * refreshSharedState clears it.
 */
package com.miritix.bujubanton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Playlist
  {
  /** The folder in the app's assets that holds the bundled tracks that the arrays name. */
  static final String ASSET_FOLDER = "audio";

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

  /**
   * Package-visible so the nested classes can read and fill it. Adding through addItem keeps order
   * holding exactly one entry per item.
   */
  final List<AudioItem> items = new ArrayList<>();
  /** Playback order: indexes into items, shuffled in SHUFFLE mode. */
  private final List<Integer> order = new ArrayList<>();
  /**
   * -1 means there is no current track; any other value is a position in items, not in order.
   */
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
    // Example: with three items, both 3 and -2 give -1.
    currentIndex = isValidIndex(index) ? index : -1;
    }

  public boolean isValidIndex(int index)
    {
    return index >= 0 && index < items.size();
    }

  public boolean isCurrentIndex(int index)
    {
    // The -1 test makes isCurrentIndex(-1) false even when no track is current.
    return index != -1 && index == currentIndex;
    }

  void addItem(AudioItem item)
    {
    // The new item's index is the list size before the add. It is appended to the end of order, so
    // an existing shuffle is kept and the new track plays last.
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
    // Returns true without moving, so the caller replays the same track.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
      return true;
    // With no current track, position is -1, so the first entry of order is chosen. Example: with
    // order [2,0,1], currentIndex 0 is position 1 and becomes 1. From 1 (position 2) the end is
    // reached, and with repeat OFF false is returned.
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
    // With no current track, position 0 is used, so it wraps to the last entry under a repeat mode
    // and otherwise returns false. Example: with order [2,0,1] and repeat on, currentIndex 2 is
    // position 0 and becomes 1.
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
    // The whole order is shuffled first, and then the current index is moved to the front.
    // Example: current 1 and a shuffle of [0,2,1] give [1,0,2].
    Collections.shuffle(order);
    if (currentIndex != -1)
      {
      // Integer.valueOf selects remove(Object), so the value is removed rather than the entry at
      // that position.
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
    // matches has already checked that the sizes are equal, and order has one entry per item, so
    // other.order.get(i) stays in range.
    for (int i = 0; i < order.size(); i++)
      if (!order.get(i).equals(other.order.get(i)))
        return false;
    return true;
    }

  public boolean isSamePlaylist(Playlist other)
    {
    // A playlist with a null id is never the same as any other, not even itself.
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
    // Compares with equals, not with the isSame test that matches uses.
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

  /** isExpandable's answers by track-types array id. */
  private static final Map<Integer, Boolean> expandableByTypes = new HashMap<>();

  /**
   * True when an entry of the track-types array is a remote playlist, which only expanding can
   * turn into tracks. The answer is kept until refreshSharedState.
   */
  public static synchronized boolean isExpandable(Context context, int typesResId, int filesResId)
    {
    // Keyed by the types array id alone, so every later call with that id gets the first answer.
    Boolean expandable = expandableByTypes.get(typesResId);
    if (expandable == null)
      {
      expandable = false;
      // A name that fromValue does not know (null) counts as not expandable.
      for (String name : context.getResources().getStringArray(typesResId))
        {
        AudioItem.Type type = AudioItem.Type.fromValue(name);
        if (type != null && type.isRemotePlaylist())
          expandable = true;
        }
      expandableByTypes.put(typesResId, expandable);
      }
    return expandable;
    }

  /**
   * Drops what is shared between playlists of the process (isExpandable's answers), so it is read
   * from the resources again.
   */
  public static synchronized void refreshSharedState()
    {
    expandableByTypes.clear();
    }

  /**
   * Builds a playlist from parallel arrays of files, titles, descriptions and type names. An entry
   * of a remote playlist type is fetched and replaced by its entries; one that can't be fetched
   * adds nothing. cancel() stops the work between entries.
   */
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

    /**
     * Filled by addTracks across calls, in order; build copies the tracks into each playlist it
     * makes.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * start moves PENDING to RUNNING and finish moves RUNNING to FINISHED; cancel can turn PENDING
     * or RUNNING into CANCELLED. Every access is synchronized because cancel comes from another
     * thread.
     */
    private PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

    public PlaylistExpander(Context context)
      {
      }

    public PlaylistExpander(String id, String title)
      {
      this.name = id;
      this.title = title;
      }

    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
      {
      Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                       resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
      }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
      {
      // A cancel that came before this call makes it add nothing.
      if (!start())
        return this;
      // The other arrays are indexed by the positions in files, so each must be at least as long
      // as files. The cancel check runs before each entry, and entries already added stay.
      for (int i = 0; i < files.length && !isCancelled(); i++)
        {
        AudioItem.Type type = AudioItem.Type.fromValue(types[i]);
        // For a remote playlist the title from the array is not used, and its description goes to
        // every fetched entry.
        if (type != null && type.isRemotePlaylist())
          addRemotePlaylist(files[i], descriptions[i]);
        else
          tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      // finish leaves a CANCELLED state as it is, so a cancel during the loop still shows in
      // isCancelled.
      finish();
      return this;
      }

    /**
     * Reads an M3U playlist: "#EXTINF:<seconds>,<title>" describes the URL on the next line, and
     * -1 seconds marks a live stream. A URL without it is a file titled by its last path segment.
     */
    private void addRemotePlaylist(String url, String description)
      {
      try
        {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
          {
          BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
          String title = null;
          boolean live = false;
          String line;
          // A cancel stops reading after the current line; entries already added stay.
          while ((line = reader.readLine()) != null && !isCancelled())
            {
            line = line.trim();
            if (line.startsWith("#EXTINF:"))
              {
              int comma = line.indexOf(',');
              // Skips the 8 characters of "#EXTINF:" and takes the first word before the comma.
              // Example: "#EXTINF:-1 tvg-id=x,Radio" gives seconds "-1" (live) and the title
              // "Radio". Without a comma the title is null, so the URL's last segment is used
              // instead.
              String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim().split("\\s+")[0];
              live = seconds.equals("-1");
              title = comma < 0 ? null : line.substring(comma + 1).trim();
              }
            else if (line.length() > 0 && !line.startsWith("#"))
              {
              if (title == null)
                title = line.substring(line.lastIndexOf('/') + 1);
              tracks.add(new AudioItem(line, title, description, live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
              // Reset so an #EXTINF line describes only the URL on the line right after it.
              title = null;
              live = false;
              }
            }
          }
        finally
          {
          connection.disconnect();
          }
        }
      catch (IOException e)
        {
        // A failure to connect or read, including a malformed URL, is only logged; entries read
        // before it stay.
        e.printStackTrace();
        }
      }

    /**
     * The playlist starts in its shuffle mode: shuffled in SHUFFLE mode.
     */
    public Playlist build()
      {
      Playlist playlist = new Playlist();
      playlist.id = name;
      playlist.title = title;
      playlist.description = description;
      playlist.album = album;
      playlist.artist = artist;
      playlist.artwork = artwork;
      playlist.author = author;
      playlist.category = category;
      playlist.source = source;
      // Every built playlist gets ASSET_FOLDER, whatever the expander's fields are.
      playlist.assetFolder = ASSET_FOLDER;
      playlist.ownerClassName = ownerClassName;
      playlist.loadMode = loadMode;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      for (AudioItem track : tracks)
        playlist.addItem(track);
      // No current track is set yet, so shuffle leaves the whole order random.
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
      return playlist;
      }

    /** Called from another thread than addTracks; a finished expander stays finished. */
    public synchronized void cancel()
      {
      // A FINISHED expander cannot be cancelled, so isCancelled stays false after a completed
      // addTracks.
      if (state == PlaylistStore.LoaderState.PENDING || state == PlaylistStore.LoaderState.RUNNING)
        state = PlaylistStore.LoaderState.CANCELLED;
      }

    private synchronized boolean start()
      {
      if (state == PlaylistStore.LoaderState.CANCELLED)
        return false;
      state = PlaylistStore.LoaderState.RUNNING;
      return true;
      }

    private synchronized void finish()
      {
      if (state == PlaylistStore.LoaderState.RUNNING)
        state = PlaylistStore.LoaderState.FINISHED;
      }

    public synchronized boolean isCancelled()
      {
      return state == PlaylistStore.LoaderState.CANCELLED;
      }

    public synchronized boolean isPending()
      {
      return state == PlaylistStore.LoaderState.PENDING;
      }

    public synchronized boolean isRunning()
      {
      return state == PlaylistStore.LoaderState.RUNNING;
      }
    }

  /**
   * Saves a playlist to, or loads one from, a JSON file in the app's files, stamped with the time
   * of saving. The managers set state to CANCELLED from their main thread to stop a load.
   */
  public static class PlaylistStore
    {
    public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * volatile because a manager's main thread writes CANCELLED while load or save runs on another
     * thread.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /**
     * Set by load from the file's timestamp field. save writes the current time into the file but
     * does not update this field.
     */
    public long timestamp;

    private Playlist playlist;

    public PlaylistStore()
      {
      }

    public PlaylistStore(Playlist playlist)
      {
      this.playlist = playlist;
      }

    /**
     * A missing file throws FileNotFoundException and a broken one IOException. A load that finds
     * itself cancelled stops and keeps no playlist.
     */
    public void load(Context context, String filename) throws IOException
      {
      // A store cancelled before the load starts stays CANCELLED and never reads the file.
      if (isCancelled())
        return;
      state = LoaderState.RUNNING;
      try
        {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        try
          {
          char[] buffer = new char[4096];
          int count;
          while ((count = reader.read(buffer)) != -1)
            text.append(buffer, 0, count);
          }
        finally
          {
          reader.close();
          }
        // Checked again after the read, between items and before the result is kept, so a late
        // cancel leaves playlist as it was.
        if (isCancelled())
          return;
        JSONObject json = new JSONObject(text.toString());
        timestamp = json.getLong("timestamp");
        Playlist loaded = new Playlist();
        // optString with a null default gives null for an absent key. This pairs with save, where
        // a null put leaves the key out.
        loaded.id = json.optString("id", null);
        loaded.title = json.optString("title", null);
        loaded.description = json.optString("description", null);
        loaded.album = json.optString("album", null);
        loaded.artist = json.optString("artist", null);
        loaded.artwork = json.optString("artwork", null);
        loaded.author = json.optString("author", null);
        loaded.category = json.optString("category", null);
        loaded.source = json.optString("source", null);
        loaded.assetFolder = json.optString("assetFolder", null);
        loaded.ownerClassName = json.optString("ownerClassName", null);
        // Each mode must be stored as an enum constant name. An unknown name makes valueOf throw
        // IllegalArgumentException, which is turned into an IOException below.
        loaded.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length() && !isCancelled(); i++)
          {
          JSONObject entry = items.getJSONObject(i);
          AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                                         entry.optString("description", null), AudioItem.Type.fromValue(entry.optString("type", null)));
          item.album = entry.optString("album", null);
          item.artist = entry.optString("artist", null);
          item.year = entry.optString("year", null);
          // addItem rebuilds the order in list order; the file holds no playback order, so a
          // shuffled playlist loads in list order.
          loaded.addItem(item);
          }
        // Set after the items so it is checked against them; a saved index out of range becomes
        // -1.
        loaded.setCurrentIndex(json.getInt("currentIndex"));
        if (isCancelled())
          return;
        playlist = loaded;
        state = LoaderState.FINISHED;
        }
      catch (IOException e)
        {
        state = LoaderState.FAILED;
        throw e;
        }
      catch (JSONException | IllegalArgumentException e)
        {
        state = LoaderState.FAILED;
        // JSON errors and unknown enum names are wrapped, so callers handle only IOException, with
        // the file name in the message.
        throw new IOException("Can't read playlist file " + filename, e);
        }
      }

    public void save(Context context, String filename) throws IOException
      {
      // A cancel set before the save is overwritten here. A cancel made during the save keeps the
      // state CANCELLED, even though the file is still written.
      state = LoaderState.RUNNING;
      try
        {
        JSONArray items = new JSONArray();
        // Needs a playlist, either from the constructor or from a successful load.
        for (AudioItem item : playlist.items)
          items.put(new JSONObject()
              .put("uri", item.uri)
              .put("title", item.title)
              .put("description", item.description)
              .put("album", item.album)
              .put("artist", item.artist)
              .put("year", item.year)
              .put("type", item.type == null ? null : item.type.value));
        JSONObject json = new JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("id", playlist.id)
            .put("title", playlist.title)
            .put("description", playlist.description)
            .put("album", playlist.album)
            .put("artist", playlist.artist)
            .put("artwork", playlist.artwork)
            .put("author", playlist.author)
            .put("category", playlist.category)
            .put("source", playlist.source)
            .put("assetFolder", playlist.assetFolder)
            .put("ownerClassName", playlist.ownerClassName)
            .put("loadMode", playlist.loadMode.name())
            .put("repeatMode", playlist.repeatMode.name())
            .put("shuffleMode", playlist.shuffleMode.name())
            .put("currentIndex", playlist.getCurrentIndex())
            .put("items", items);
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
          {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
          }
        finally
          {
          out.close();
          }
        if (!isCancelled())
          state = LoaderState.FINISHED;
        }
      catch (IOException e)
        {
        state = LoaderState.FAILED;
        throw e;
        }
      catch (JSONException e)
        {
        state = LoaderState.FAILED;
        throw new IOException(e);
        }
      }

    /** The loaded playlist, or the one given to save; null after a failed or cancelled load. */
    public Playlist toPlaylist(Context context)
      {
      return playlist;
      }

    public boolean isPending()
      {
      return state == LoaderState.PENDING;
      }

    public boolean isRunning()
      {
      return state == LoaderState.RUNNING;
      }

    public boolean isCancelled()
      {
      return state == LoaderState.CANCELLED;
      }

    public boolean isFailed()
      {
      return state == LoaderState.FAILED;
      }

    /** The same as isFailed; both managers call one of the two. */
    public boolean hasFailed()
      {
      return isFailed();
      }
    }
  }
