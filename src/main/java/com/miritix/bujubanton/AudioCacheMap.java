/*
 * Getters never add items: they fall back to a new detached item. Every setter goes through
 * obtain, which stores one. Path, resume position, status and the downloaded flag stamp
 * changeTime; progress alone does not. That time decides which copy wins in mergeFrom. toJson and
 * fromJson keep the item order, so the eviction order survives a save and load.
 */
package com.miritix.bujubanton;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by URI. It keeps at most capacity downloaded items: one more evicts the
 * item downloaded longest ago, deleting its file. Its methods are synchronized, since the
 * screen's CacheSyncTask and the cache services reach a map from their own threads.
 */
public class AudioCacheMap
  {
  public interface EvictionCallback
    {
    void onEvicted(String evictedFileName, String evictedFilePath, boolean success);
    }

  /**
   * With capacity 0 and no callback, an item marked downloaded in this map is evicted at once and
   * its file deleted.
   */
  static final AudioCacheMap empty = new AudioCacheMap(0, null);

  /** Added to an item's path while FileDownloader writes it. */
  static final String TEMP_SUFFIX = ".part";

  /**
   * May be null, as in maps made by fromJson; evictions then happen without notice.
   */
  EvictionCallback evictionCallback;
  /** Told of every change of an item's status or downloaded flag. */
  AudioCacheCallback.StatusCallback statusCallback;

  /**
   * Limits downloaded items only; items not downloaded are never counted or evicted.
   */
  private final int capacity;
  /** In the order added; an item moves to the end when it becomes downloaded. */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  AudioCacheMap(int capacity, EvictionCallback evictionCallback)
    {
    this.capacity = capacity;
    this.evictionCallback = evictionCallback;
    }

  synchronized boolean containsItem(String key)
    {
    return items.containsKey(key);
    }

  /**
   * The stored item, or a new one outside the map when the key has none.
   */
  synchronized CacheItem getItem(String key)
    {
    CacheItem item = items.get(key);
    // Changes made to the returned fallback item are not stored in the map.
    return item != null ? item : CacheItem.create();
    }

  synchronized boolean isDownloaded(String key)
    {
    return getItem(key).downloaded;
    }

  synchronized String getItemPath(String key)
    {
    String path = getItem(key).filePath;
    // An item without a path, or an unknown key, gives the empty string rather than null.
    return path != null ? path : "";
    }

  /**
   * Where FileDownloader writes the item's file until the download is complete; empty without a
   * path.
   */
  synchronized String getTempPath(String key)
    {
    String path = getItemPath(key);
    // For example, a path ending in x.mp3 gives x.mp3.part next to it, and an empty path stays
    // empty.
    return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

  synchronized CacheItem.Status getItemStatus(String key)
    {
    return getItem(key).state;
    }

  /**
   * The cache folder: the app's own folder on shared storage, which needs no permission.
   */
  String getDirectoryPath()
    {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.bujubanton/files/audio_cache").getAbsolutePath();
    }

  /**
   * A new unique file in the cache folder, with the extension of the URI's last path segment.
   */
  String createItemPath(String key)
    {
    String name = Uri.parse(key).getLastPathSegment();
    int dot = name != null ? name.lastIndexOf('.') : -1;
    // A URI whose last segment is song.mp3 gives a random UUID name plus .mp3 in the cache folder.
    // A segment without a dot, or a URI with none, gives a UUID name with no extension.
    return new File(getDirectoryPath(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getAbsolutePath();
    }

  synchronized void setItemPath(String key, String path)
    {
    CacheItem item = obtain(key);
    item.filePath = path;
    item.changeTime = System.currentTimeMillis();
    }

  /**
   * A change of the flag is reported to statusCallback with the item's status, so that it counts
   * as a change to save. Setting it may evict the oldest downloaded item.
   */
  synchronized void setItemComplete(String key, boolean complete)
    {
    CacheItem item = obtain(key);
    // Setting the same value again neither reports nor changes the time.
    if (item.downloaded == complete)
      return;
    item.downloaded = complete;
    if (complete)
      {
      // put on an existing key keeps its old place, so removing it first moves the item to the
      // end, making it the last to be evicted.
      items.remove(key);
      items.put(key, item);
      }
    changed(key, item);
    // Only becoming downloaded can push the count over capacity; clearing the flag never evicts.
    if (complete)
      evictOverCapacity();
    }

  synchronized void setItemStatus(String key, CacheItem.Status status)
    {
    CacheItem item = obtain(key);
    if (item.state == status)
      return;
    item.state = status;
    changed(key, item);
    }

  synchronized void setItemProgress(String key, int progress)
    {
    // Progress neither stamps changeTime nor reports, so a progress change alone doesn't win a
    // merge.
    obtain(key).progress = progress;
    }

  /**
   * Sets the progress and the status together.
   */
  synchronized void updateItemProgress(String key, int progress, CacheItem.Status status)
    {
    // Both inner calls take this map's lock again, which Java allows, so other threads see
    // progress and status change together.
    setItemProgress(key, progress);
    setItemStatus(key, status);
    }

  synchronized void setItemResumePosition(String key, int position)
    {
    CacheItem item = obtain(key);
    item.resumePosition = position;
    item.changeTime = System.currentTimeMillis();
    }

  /**
   * Adds the items of other. For a key both hold, the copy changed later is kept, so this map's
   * own newer state survives; on equal times other's copy is taken.
   */
  void mergeFrom(AudioCacheMap other)
    {
    List<Map.Entry<String, CacheItem>> entries;
    synchronized (other)
      {
      // The entries are copied under the other map's lock and merged under this one's, so the two
      // locks are never held together and two maps merging into each other can't deadlock.
      entries = new ArrayList<>(other.items.entrySet());
      }
    synchronized (this)
      {
      for (Map.Entry<String, CacheItem> entry : entries)
        {
        CacheItem own = items.get(entry.getKey());
        // An existing key that is replaced keeps its place in the order, and new keys go to the
        // end. The item objects are put in as they are, so both maps then hold the same objects.
        if (own == null || own.changeTime <= entry.getValue().changeTime)
          items.put(entry.getKey(), entry.getValue());
        }
      // The merged count may exceed capacity, so the surplus is evicted and reported like any
      // other eviction.
      evictOverCapacity();
      }
    }

  synchronized JSONArray toJson() throws JSONException
    {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
      CacheItem item = entry.getValue();
      array.put(new JSONObject()
                .put("key", entry.getKey())
                .put("state", item.state.name())
                .put("downloaded", item.downloaded)
                .put("path", item.filePath)
                .put("progress", item.progress)
                .put("resume", item.resumePosition)
                .put("changed", item.changeTime));
      }
    return array;
    }

  static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException
    {
    AudioCacheMap map = new AudioCacheMap(capacity, null);
    for (int i = 0; i < array.length(); i++)
      {
      JSONObject object = array.getJSONObject(i);
      CacheItem item = CacheItem.create();
      // valueOf needs the exact constant name that toJson wrote with name().
      item.state = CacheItem.Status.valueOf(object.getString("state"));
      item.downloaded = object.getBoolean("downloaded");
      // put with a null path leaves the key out in toJson, and the null fallback here brings the
      // path back as null.
      item.filePath = object.optString("path", null);
      item.progress = object.getInt("progress");
      item.resumePosition = object.getInt("resume");
      item.changeTime = object.getLong("changed");
      // Items are added in array order, restoring the saved eviction order; a repeated key keeps
      // its first position with its last values. No eviction runs here, so extra downloaded items
      // stay until the next completion or merge.
      map.items.put(object.getString("key"), item);
      }
    return map;
    }

  private CacheItem obtain(String key)
    {
    CacheItem item = items.get(key);
    if (item == null)
      {
      item = CacheItem.create();
      // A new key goes to the end of the order.
      items.put(key, item);
      }
    return item;
    }

  private void changed(String key, CacheItem item)
    {
    // This time is what mergeFrom compares, so every reported change also counts as newer for
    // merging.
    item.changeTime = System.currentTimeMillis();
    if (statusCallback != null)
      statusCallback.onStatusChanged(key, item.state);
    }

  /**
   * Removes the earliest downloaded items while more than capacity are downloaded, deleting their
   * files. A file already gone counts as deleted.
   */
  private void evictOverCapacity()
    {
    int downloaded = 0;
    for (CacheItem item : items.values())
      if (item.downloaded)
        downloaded++;
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    // For example, with capacity 2 and items A downloaded, B not, C and D downloaded, the count is
    // 3. A is removed, B is skipped, and the loop stops at 2.
    while (downloaded > capacity && iterator.hasNext())
      {
      Map.Entry<String, CacheItem> entry = iterator.next();
      if (!entry.getValue().downloaded)
        continue;
      iterator.remove();
      downloaded--;
      String path = entry.getValue().filePath != null ? entry.getValue().filePath : "";
      File file = new File(path);
      // With no stored path, the empty path names no file, so delete fails, exists is false and
      // the eviction is reported as a success.
      boolean success = file.delete() || !file.exists();
      if (evictionCallback != null)
        evictionCallback.onEvicted(entry.getKey(), path, success);
      }
    }
  }
