/*
 * Starts the Audio539791 screen with no saved playlist, and checks the status sequence, the rows
 * shown, the saved playlist file, and how a row responds to a long press and to a click. The local
 * stream server supplies the remote entries that expansion adds.
 */
package com.miritix.bujubanton;

import static com.miritix.bujubanton.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/** A tall screen, so that every row of the list is laid out. */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class Audio539791ListTest
  {
  private StreamServer server;

  @Before
  public void startServer() throws Exception
    {
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    }

  @After
  public void stopServer()
    {
    server.stop();
    }

  /** The titles of the rows the screen's list shows. */
  static List<String> rows(Audio539791 activity)
    {
    RecyclerView list = activity.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    // Only laid-out children are read, which is why the class asks for a 1200dp-high screen: there
    // every one of the five rows is present.
    for (int i = 0; i < list.getChildCount(); i++)
      titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    return titles;
    }

  static final List<String> TRACKS = Arrays.asList("Morning Theme", "Evening Theme", "Bujubanton Live", "Remote Song One", "Remote Song Two");

  @Test
  public void opensExpandsListsAndSavesTheRemotePlaylist() throws Exception
    {
    AppHost host = new AppHost();
    // Records the status changes the screen reports under the name "Audio539791", so take() can
    // return them in order.
    StatusLog log = new StatusLog(host.app, "Audio539791");
    Audio539791 activity = Robolectric.buildActivity(Audio539791.class).setup().get();
    host.pump();

    // NOT_FOUND is expected because this run has no saved playlist, which leads to expansion and
    // then a save.
    assertEquals(Arrays.asList(LOADING, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED), log.take());
    assertEquals(TRACKS, rows(activity));
    File saved = new File(host.app.getFilesDir(), "Audio539791_playlist.json");
    JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
    // The saved timestamp must be within a minute of now, so it was written during this run.
    assertTrue(Math.abs(System.currentTimeMillis() - json.getLong("timestamp")) < 60000);
    assertEquals(5, json.getJSONArray("items").length());

    // A long press opens the row's context menu, under its track's title; a click marks the row.
    View row = ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(3);
    row.performLongClick();
    assertEquals("Remote Song One", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    // Gives the media player shadow a 1000 ms duration and no preparation delay for this URL, so
    // playing the row can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/audio/remote1.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    row.performClick();
    host.pump();
    // The click starts playback through the service; after the pump the played row is shown
    // activated.
    assertTrue(row.isActivated());
    }
  }
