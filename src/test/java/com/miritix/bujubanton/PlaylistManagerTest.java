/*
 * Runs both playlist managers, Audio539791_PlaylistManager and Audio539784_PlaylistManager,
 * through LOAD, EXPAND, SAVE and CANCEL intents, checking the statuses each reports through
 * StatusLog and the playlist it leaves current. request builds one intent for either manager with
 * Audio539791's track arrays and SAVE_AFTER_EXPANDING set. current and setCurrent reach each
 * manager's static current playlist, which tests clear between steps so a result must come from a
 * file. For the remote entry a plain ServerSocket on StreamServer's port accepts the one playlist
 * request, letting a test act while that request is held open.
 */
package com.miritix.bujubanton;

import static com.miritix.bujubanton.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import streamserver.StreamServer;

/** LOAD, EXPAND, SAVE and CANCEL of both playlist managers, and the remote playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
  {
  private static final String[] SCREENS = { "Audio539791", "Audio539784" };
  private static final String EXTRA = "com.miritix.bujubanton.PlaylistManager.extra.";

  /** A request to the screen's manager, with Audio539791's track arrays (a remote playlist last). */
  private static Intent request(AppHost host, String screen, String action, String filename)
    {
    Intent intent = new Intent("com.miritix.bujubanton." + screen + ".PlaylistManager.action." + action, null, host.app,
                               screen.equals(SCREENS[0]) ? Audio539791_PlaylistManager.class : Audio539784_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", filename);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539791_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539791_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539791_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539791_track_types);
    return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

  private static Playlist current(String screen)
    {
    return screen.equals(SCREENS[0]) ? Audio539791_PlaylistManager.getCurrentPlaylist() : Audio539784_PlaylistManager.getCurrentPlaylist();
    }

  private static void setCurrent(String screen, Playlist playlist)
    {
    if (screen.equals(SCREENS[0]))
      Audio539791_PlaylistManager.setCurrentPlaylist(playlist);
    else
      Audio539784_PlaylistManager.setCurrentPlaylist(playlist);
    }

  /**
   * Every descriptive field gets a distinct value, so the load assertion shows which fields each
   * manager writes and reads back.
   */
  private static Playlist described(String screen)
    {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist_1", "Tracks");
    expander.description = "d";
    expander.album = "al";
    expander.artist = "ar";
    expander.artwork = "aw";
    expander.author = "au";
    expander.category = "ca";
    expander.source = "so";
    return expander.build();
    }

  @Test
  public void expandSaveAndLoadKeepWhatEachManagerCopies()
    {
    for (String screen : SCREENS)
      {
      AppHost host = new AppHost();
      StatusLog log = new StatusLog(host.app, screen);
      setCurrent(screen, described(screen));
      host.deliver(request(host, screen, "EXPAND", "kept.json"));
      // No stream server: the remote playlist adds nothing.
      assertEquals(Arrays.asList(EXPANDING, EXPANDED, SAVING, SAVED), log.take());
      Playlist expanded = current(screen);
      // Index, repeat mode and owner are changed before SAVE so the load shows each is kept.
      expanded.setCurrentIndex(2);
      expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      expanded.ownerClassName = screen;
      host.deliver(request(host, screen, "SAVE", "kept.json"));
      // Cleared so the playlist checked next can only come from kept.json.
      setCurrent(screen, null);
      host.deliver(screen.equals(SCREENS[0]) ? Audio539791_PlaylistManager.createLoadIntent(host.app, "kept.json")
                                             : Audio539784_PlaylistManager.createLoadIntent(host.app, "kept.json"));
      assertEquals(Arrays.asList(SAVING, SAVED, LOADING, FRESH), log.take());

      Playlist loaded = current(screen);
      // Audio539791 keeps description, album, artist and artwork; Audio539784 keeps description,
      // author, category and source; each other field comes back null.
      assertEquals(screen.equals(SCREENS[0]) ? "[d, al, ar, aw, null, null, null]" : "[d, null, null, null, au, ca, so]",
                   Arrays.asList(loaded.description, loaded.album, loaded.artist, loaded.artwork, loaded.author, loaded.category, loaded.source).toString());
      // Three items load, the third a STREAM entry, with the index, repeat mode and owner as set
      // before the save.
      assertEquals(Arrays.asList(screen + "/playlist_1", "Tracks", "audio", screen, 2, Playlist.RepeatMode.ALL_TRACKS, 3, AudioItem.Type.STREAM, "Bujubanton Live"),
                   Arrays.asList(loaded.id, loaded.title, loaded.assetFolder, loaded.ownerClassName, loaded.getCurrentIndex(), loaded.repeatMode,
                                 loaded.getCount(), loaded.getItem(2).type, loaded.getItem(2).title));
      }
    }

  @Test
  public void loadAndSaveStatusesFollowTheirCauses() throws Exception
    {
    for (String screen : SCREENS)
      {
      AppHost host = new AppHost();
      StatusLog log = new StatusLog(host.app, screen);
      // A truncated JSON object, which must end in ERROR_LOADING.
      Files.write(new File(host.app.getFilesDir(), "broken.json").toPath(), "{\"timestamp\":".getBytes());
      Playlist.PlaylistStore store = new Playlist.PlaylistStore(described(screen));
      store.save(host.app, "future.json");
      File future = new File(host.app.getFilesDir(), "future.json");
      JSONObject json = new JSONObject(new String(Files.readAllBytes(future.toPath()), "UTF-8"));
      // A timestamp one hour ahead makes this load STALE.
      Files.write(future.toPath(), json.put("timestamp", System.currentTimeMillis() + 3600000L).toString().getBytes("UTF-8"));

      // In order: a missing file gives NOT_FOUND, the broken file and the empty name give
      // ERROR_LOADING, the future timestamp gives STALE.
      for (String file : new String[] { "missing.json", "broken.json", "", "future.json" })
        host.deliver(request(host, screen, "LOAD", file));
      // With no current playlist, SAVE reports ERROR_SAVING and writes no file.
      setCurrent(screen, null);
      host.deliver(request(host, screen, "SAVE", "saved.json"));
      assertEquals(Arrays.asList(LOADING, NOT_FOUND, LOADING, ERROR_LOADING, LOADING, ERROR_LOADING, LOADING, STALE, SAVING, ERROR_SAVING), log.take());
      // Audio539784 also writes its last status to its shared preferences under "STATUS".
      if (screen.equals(SCREENS[1]))
        assertEquals("ERROR_SAVING", host.app.getSharedPreferences(Audio539784_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
      assertFalse(new File(host.app.getFilesDir(), "saved.json").exists());
      }
    }

  /** Accepts one request on the stub server's port; runs meanwhile, then answers with the M3U body. */
  private static void answer(ServerSocket socket, Runnable meanwhile, String body) throws IOException
    {
    try (Socket client = socket.accept())
      {
      BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
      while (!in.readLine().isEmpty())
        continue;
      meanwhile.run();
      client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
      }
    }

  private static ServerSocket stubPort() throws IOException
    {
    ServerSocket socket = new ServerSocket();
    // Address reuse must be set before bind to take effect, so the port can be bound again soon
    // after an earlier test; the 10 s timeout ends accept if no request arrives.
    socket.setReuseAddress(true);
    socket.setSoTimeout(10000);
    socket.bind(new InetSocketAddress("localhost", StreamServer.DEFAULT_PORT));
    return socket;
    }

  @Test
  public void cancelStopsALoadBeforeItAndAnExpansionDuringIt() throws Exception
    {
    for (String screen : SCREENS)
      {
      AppHost host = new AppHost();
      StatusLog log = new StatusLog(host.app, screen);
      // A CANCEL before the LOAD does not stop it: the load still ends NOT_FOUND, then
      // CANCELLED_LOADING is reported.
      host.deliver(request(host, screen, "CANCEL", null));
      host.deliver(request(host, screen, "LOAD", "missing.json"));
      assertEquals(Arrays.asList(LOADING, NOT_FOUND, CANCELLED_LOADING), log.take());

      // A new manager, whose EXPAND runs on a worker thread as in an IntentService.
      AppHost fresh = new AppHost();
      setCurrent(screen, described(screen));
      Intent expand = request(fresh, screen, "EXPAND", "cancelled.json");
      // Both managers are created on this thread; the worker calls onHandleIntent on the one for
      // this screen.
      Audio539791_PlaylistManager first = fresh.service(Audio539791_PlaylistManager.class);
      Audio539784_PlaylistManager second = fresh.service(Audio539784_PlaylistManager.class);
      Thread worker = new Thread(() ->
        {
        if (screen.equals(SCREENS[0]))
          first.onHandleIntent(expand);
        else
          second.onHandleIntent(expand);
        });
      try (ServerSocket socket = stubPort())
        {
        // Started after the socket is bound, so the request cannot arrive before accept.
        worker.start();
        // The CANCEL is delivered while the playlist request is held, and only then does the reply
        // with one entry arrive.
        answer(socket, () -> fresh.deliver(request(fresh, screen, "CANCEL", null)), "#EXTINF:1,Late\nhttp://localhost:18080/audio/late.wav\n");
        }
      worker.join();
      // Audio539791's manager reports through getStatus and Audio539784's through readStatus; both
      // must show CANCELLED_EXPANDING with no entries added.
      assertEquals(CANCELLED_EXPANDING, screen.equals(SCREENS[0]) ? Audio539791_PlaylistManager.getStatus(fresh.app)
                                                                  : Audio539784_PlaylistManager.readStatus(fresh.app));
      assertEquals(0, current(screen).getCount());
      }
    }

  @Test
  public void remotePlaylistEntriesBecomeStreamsOrFiles() throws Exception
    {
    AppHost host = new AppHost();
    // Audio539791's arrays have an entry that can be expanded, Audio539784's have none.
    assertTrue(Playlist.isExpandable(host.app, R.array.Audio539791_track_types, R.array.Audio539791_track_files));
    assertFalse(Playlist.isExpandable(host.app, R.array.Audio539784_track_types, R.array.Audio539784_track_files));

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Remote");
    assertTrue(expander.isPending());
    Thread worker = new Thread(() -> expander.addTracks(new String[] { "http://localhost:18080/list.m3u" }, new String[] { "List" },
                                                       new String[] { "From the list" }, new String[] { "m3u" }));
    try (ServerSocket socket = stubPort())
      {
      worker.start();
      // isRunning is checked while the request is held; after the worker ends it is neither
      // running nor cancelled.
      answer(socket, () -> assertTrue(expander.isRunning()),
             "#EXTM3U\n#EXTINF:-1,Live One\nhttp://localhost:18080/live\n\nhttp://localhost:18080/audio/plain.wav\n");
      }
    worker.join();
    Playlist playlist = expander.build();
    assertFalse(expander.isRunning() || expander.isCancelled());
    // An #EXTINF entry becomes a STREAM titled from its line, with the list's description; a bare
    // URI becomes a URL entry titled by its file name; the blank line adds nothing, giving 2
    // items.
    assertEquals("[Live One, STREAM, From the list, plain.wav, URL, http://localhost:18080/audio/plain.wav]",
                 Arrays.asList(playlist.getItem(0).title, playlist.getItem(0).type, playlist.getItem(0).description,
                               playlist.getItem(1).title, playlist.getItem(1).type, playlist.getItem(1).uri).toString());
    assertEquals(2, playlist.getCount());
    }
  }
