/*
 * Checks that Audio539791 writes its playlist to Audio539791_playlist.json when stopped and, on
 * the next start, loads that file, expanding again when the file is old, when refresh is chosen or
 * when an expansion was never saved. StatusLog collects the PlaylistStatus values reported for the
 * screen; each test calls take() to drop earlier statuses before the step it asserts. open builds
 * and sets up the screen, then pumps so its start-up requests finish.
 */
package com.miritix.bujubanton;

import static com.miritix.bujubanton.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import streamserver.StreamServer;

/** Refresh, and Audio539791's playlist kept in its file across stops and starts. */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class PlaylistKeepingTest
  {
  private StreamServer server;
  private AppHost host;
  private StatusLog log;
  private File saved;

  @Before
  public void start() throws Exception
    {
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    host = new AppHost();
    log = new StatusLog(host.app, "Audio539791");
    saved = new File(host.app.getFilesDir(), "Audio539791_playlist.json");
    }

  @After
  public void stopServer()
    {
    server.stop();
    }

  private ActivityController<Audio539791> open()
    {
    ActivityController<Audio539791> screen = Robolectric.buildActivity(Audio539791.class).setup();
    host.pump();
    return screen;
    }

  @Test
  public void savesOnStopAndListsFromAFreshFileButExpandsAStaleOne() throws Exception
    {
    ActivityController<Audio539791> first = open();
    // Deleted after the first start so that the file found next was written by this stop.
    saved.delete();
    log.take();
    first.stop();
    host.pump();
    assertEquals(Arrays.asList(SAVING, SAVED), log.take());
    assertTrue(saved.exists());

    ActivityController<Audio539791> second = open();
    // A file just written is FRESH: loaded, then saved again, with the same rows as before.
    assertEquals(Arrays.asList(LOADING, FRESH, SAVING, SAVED), log.take());
    assertEquals(Audio539791ListTest.TRACKS, Audio539791ListTest.rows(second.get()));
    second.stop();
    host.pump();
    log.take();

    JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    // The timestamp is moved back 90000000 ms, 25 hours, which makes the next load STALE and
    // forces an expansion before saving.
    Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes("UTF-8"));
    Audio539791 third = open().get();
    assertEquals(Arrays.asList(LOADING, STALE, EXPANDING, EXPANDED, SAVING, SAVED), log.take());
    assertEquals(Audio539791ListTest.TRACKS, Audio539791ListTest.rows(third));
    }

  @Test
  public void refreshAndARestartAfterExpandingExpandAgainShowingProgress()
    {
    ActivityController<Audio539791> screen = open();
    log.take();
    MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
    // While the refresh expansion runs, the menu item shows an action view; after the pump it is
    // cleared and the full EXPANDING to SAVED sequence has been logged.
    screen.get().onOptionsItemSelected(refresh);
    assertNotNull(refresh.getActionView());
    host.pump();
    assertNull(refresh.getActionView());
    assertEquals(Arrays.asList(EXPANDING, EXPANDED, SAVING, SAVED), log.take());

    // An expansion that is not saved leaves the manager at EXPANDED while the screen is stopped.
    screen.stop();
    // This intent omits SAVE_AFTER_EXPANDING, so the expansion is not written.
    Intent expand = new Intent("com.miritix.bujubanton.Audio539791.PlaylistManager.action.EXPAND", null, host.app, Audio539791_PlaylistManager.class);
    expand.putExtra("com.miritix.bujubanton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539791_track_files);
    expand.putExtra("com.miritix.bujubanton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539791_track_titles);
    expand.putExtra("com.miritix.bujubanton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539791_track_descriptions);
    expand.putExtra("com.miritix.bujubanton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539791_track_types);
    host.app.startService(expand);
    host.pump();
    log.take();
    // The restart finds the unsaved expansion and expands again, showing the same progress view
    // and ending in SAVED.
    screen.restart();
    assertNotNull(refresh.getActionView());
    host.pump();
    assertNull(refresh.getActionView());
    assertEquals(Arrays.asList(EXPANDING, EXPANDED, SAVING, SAVED), log.take());
    }
  }
