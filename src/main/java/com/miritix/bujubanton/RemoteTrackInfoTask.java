/*
 * Makes one status-page request on the background thread and keeps the stream URL and an error
 * code in fields. onPostExecute reads those fields afterwards on the main thread to choose between
 * the listener's success call and its error call. doInBackground builds the page URL from the
 * stream's scheme, host and port, reads the whole body as UTF-8, and lets ShoutcastMetadata.parse
 * turn it into metadata.
 */
package com.miritix.bujubanton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html) of a live stream's server. The listener gets the
 * metadata, or onError with the stream URL and a code: -1 when the server could not be reached or
 * read, -3 when it answered with an HTTP status other than 200, -2 when the page did not parse.
 * A cancelled task calls onCancelled. All calls come on the main thread.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata>
  {
  /**
   * The screens' listeners override onPostExecute or onMetadata, and may override the rest; by
   * default onPostExecute hands on to onMetadata and the others do nothing.
   */
  interface Listener
    {
    default void onPostExecute(ShoutcastMetadata metadata) { onMetadata(metadata); }
    default void onCancelled() { }
    default void onMetadata(ShoutcastMetadata metadata) { }
    default void onError(String url, int errorCode) { }
    }

  private final Listener listener;
  private String streamUrl;
  private int errorCode;

  RemoteTrackInfoTask(Listener listener)
    {
    this.listener = listener;
    }

  @Override
  protected ShoutcastMetadata doInBackground(String... urls)
    {
    streamUrl = urls[0];
    String page;
    try
      {
      URL stream = new URL(streamUrl);
      // The stream's path and query are dropped; a port of -1, meaning none is in the URL, keeps
      // the scheme's default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      // Shoutcast servers send the status page only to browsers; others get the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try
        {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          {
          errorCode = -3;
          return null;
          }
        page = read(connection.getInputStream());
        }
      finally
        {
        connection.disconnect();
        }
      }
    catch (IOException e)
      {
      // Also covers a malformed stream URL, which is an IOException as well.
      errorCode = -1;
      return null;
      }
    ShoutcastMetadata metadata = ShoutcastMetadata.parse(page);
    if (metadata == null)
      errorCode = -2;
    return metadata;
    }

  private static String read(InputStream in) throws IOException
    {
    try
      {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) != -1)
        out.write(buffer, 0, count);
      // Decoded only once all the bytes are in, so a UTF-8 character split across two reads stays
      // whole.
      return out.toString("UTF-8");
      }
    finally
      {
      in.close();
      }
    }

  @Override
  protected void onPostExecute(ShoutcastMetadata metadata)
    {
    // Every null result has errorCode set to -1, -2 or -3 in doInBackground.
    if (metadata != null)
      listener.onPostExecute(metadata);
    else
      listener.onError(streamUrl, errorCode);
    }

  @Override
  protected void onCancelled()
    {
    // A cancel goes to Listener.onCancelled rather than onError, so it is not reported as a
    // failure.
    listener.onCancelled();
    }
  }
