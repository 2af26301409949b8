/*
 * Queues downloads on the IntentService worker thread but takes cancel requests on the main
 * thread, so a cancel can stop a download that is already running. onStartCommand records each
 * cancel's time in cancelTimes. onHandleIntent announces the start, lets download stream the body
 * into the temporary file, then renames that file into place and broadcasts the outcome. download
 * consults isCancelled before it connects and again before it writes each chunk. Every broadcast
 * is built by reply, so a listener can match it to its request.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, writing it to that path plus
 * AudioCacheMap.TEMP_SUFFIX until it is complete. Broadcasts DOWNLOADING, PROGRESS after each
 * chunk, then DOWNLOADED, CANCELLED or ERROR; each echoes the request's URI, path, cache file name
 * and autoplay extras. A response that is not 200 or whose MIME type is in
 * EXTRA_UNACCEPTABLE_MIME_TYPES is an ERROR. No file is left behind by a CANCELLED or an ERROR.
 */
public class FileDownloader extends IntentService
  {
  /**
   * Sent as the action of a start intent that carries EXTRA_FROM_URI and, optionally,
   * EXTRA_TIMESTAMP; onStartCommand handles it and onHandleIntent ignores it.
   */
  static final String ACTION_CANCEL = "com.miritix.bujubanton.FileDownloader.action.CANCEL";

  /**
   * For each URI, the EXTRA_TIMESTAMP of its latest cancel request. A download requested at that
   * time or earlier stops, whether it is queued or running; later ones go ahead.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
    {
    super("FileDownloader");
    }

  /**
   * A cancel is taken here, on the main thread, so that it reaches the download that the worker
   * thread is running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // A cancel without EXTRA_TIMESTAMP is dated now, so it stops every download of that URI
    // requested up to this moment. The intent still goes on to the queue, where onHandleIntent
    // drops it.
    if (ACTION_CANCEL.equals(intent.getAction()))
      cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
    return super.onStartCommand(intent, flags, startId);
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;
    // DOWNLOADING is sent even when the request was already cancelled; in that case the next
    // broadcast is CANCELLED.
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, "DOWNLOADING"));
    File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    File part = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
    Intent reply;
    try
      {
      // A failed rename is turned into an IOException, so it ends in the same ERROR broadcast,
      // with a message, as a network failure.
      if (!download(intent, part))
        reply = reply(intent, "CANCELLED");
      else if (part.renameTo(file))
        reply = reply(intent, "DOWNLOADED");
      else
        throw new IOException("Unable to write " + file);
      }
    catch (IOException e)
      {
      reply = reply(intent, "ERROR");
      // String.valueOf makes an exception without a message send the text "null" rather than leave
      // the extra out.
      reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
      }
    // After a successful rename the temporary file no longer exists, so this only removes what a
    // cancel or an error left behind.
    part.delete();
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

  /**
   * False when cancelled before the download ends.
   */
  private boolean download(Intent intent, File part) throws IOException
    {
    // Checked before connecting, so a request that was cancelled while still queued makes no
    // network call.
    if (isCancelled(intent))
      return false;
    String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    try
      {
      connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException(uri + ": " + code + " " + connection.getResponseMessage());
      // Keeps only the media type: "Audio/MPEG; charset=x" becomes "audio/mpeg", and that is what
      // is looked up in the unacceptable list.
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
      List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (unacceptable != null && unacceptable.contains(type))
        throw new IOException(uri + ": unacceptable content type " + type);
      // getContentLength gives -1 when the server sends no length, and that -1 is broadcast as the
      // total.
      long total = connection.getContentLength();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try
        {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        for (int count; (count = in.read(buffer)) != -1; )
          {
          // Checked after each read and before the write, so a cancel takes effect within one
          // chunk of at most 8192 bytes. The finally blocks still close both streams and
          // disconnect.
          if (isCancelled(intent))
            return false;
          out.write(buffer, 0, count);
          bytes += count;
          Intent progress = reply(intent, "PROGRESS");
          progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
          progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
          LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        }
      finally
        {
        out.close();
        in.close();
        }
      return true;
      }
    finally
      {
      connection.disconnect();
      }
    }

  private boolean isCancelled(Intent intent)
    {
    Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // A request without EXTRA_TIMESTAMP counts as time 0, so any recorded cancel of its URI stops
    // it. Example: a cancel stamped 500 stops requests stamped 500 or less, but not one stamped
    // 501.
    return cancelTime != null && cancelTime >= intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

  private static Intent reply(Intent request, String name)
    {
    // The action is the fixed prefix plus the outcome name, for example "...broadcast.ERROR". The
    // request's extras are copied so receivers know which download it was and what to play after
    // it.
    Intent reply = new Intent("com.miritix.bujubanton.FileDownloader.broadcast." + name);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    reply.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
    reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
    return reply;
    }
  }
