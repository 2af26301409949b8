/*
 * Runs the Audio539784 screen against a local stream server, both to check how its playlist is
 * built and stored and to check the track info dialog for a stream row and for a bundled file. The
 * host is created before any screen, and every action is followed by pump so that services and
 * background lookups finish before the assertions run.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/** The second screen lists its playlist and shows a row's track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio539784Test
  {
  /**
   * Created as a field, so it exists before either test builds the screen, as AppHost requires.
   */
  final AppHost host = new AppHost();
  StreamServer server;

  @Before
  public void setUp() throws Exception
    {
    // The stream row's status page and the song title it reports come from this server, so it must
    // be running before the screen starts.
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    }

  @After
  public void tearDown()
    {
    server.stop();
    }

  Audio539784 start()
    {
    ActivityController<Audio539784> controller = Robolectric.buildActivity(Audio539784.class).setup();
    host.pump();
    return controller.get();
    }

  @Test
  public void listsItsTracksAfterExpandingThenFromTheSavedFile()
    {
    ActivityController<Audio539784> first = Robolectric.buildActivity(Audio539784.class).setup();
    host.pump();
    // The first run builds the two-row playlist and writes it to a file, which the later start
    // reads back.
    assertEquals(2, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(PlaylistStatus.SAVED, Audio539784_PlaylistManager.readStatus(first.get()));
    first.stop().destroy();

    // Clearing the in-memory playlist makes the next start read the saved file, which it reports
    // as FRESH.
    Audio539784_PlaylistManager.setCurrentPlaylist(null);
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) start().findViewById(R.id.recycler)).getAdapter();
    assertEquals(PlaylistStatus.FRESH, Audio539784_PlaylistManager.readStatus(host.app));
    assertEquals("Bujubanton Live", adapter.getItem(1).title);
    }

  @Test
  public void trackInfoOfAStreamAndOfABundledFile() throws Exception
    {
    Audio539784 screen = start();
    // The server reports this title on its status page, and the info lookup for the stream row
    // picks it up.
    server.setSongTitle("Night Song");
    trackInfo(screen, 1);
    View view = infoView(screen);
    // A stream's title text is its playlist title, a blank line, and then the current song.
    assertEquals("Bujubanton Live" + NL + NL + "Night Song", text(view, R.id.title_text));
    // Only the start of the description is compared; "Listeners: 0" is the server's listener
    // count.
    assertTrue(text(view, R.id.description_text).startsWith("Stream is online" + NL + "Listeners: 0"));
    assertEquals("http://localhost:18080/live", text(view, R.id.url_text));

    // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
    screen.removeDialog(Audio539784.TrackInfoDialog);
    // A file descriptor is turned into a data source key of the form "asset@" plus its offset, so
    // metadata can be registered for one bundled asset by its offset within the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    DataSource evening = DataSource.toDataSource("asset@" + screen.getAssets().openFd("audio/evening.wav").getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    trackInfo(screen, 0);
    view = infoView(screen);
    assertEquals("Evening Theme", text(view, R.id.title_text));
    assertEquals("The Artist", text(view, R.id.artist_text));
    assertEquals("2001", text(view, R.id.year_text));
    // The album was never registered, so its row is hidden rather than shown empty.
    assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
    }

  /**
   * The platform line separator, which joins the lines in the expected title and description
   * texts.
   */
  static final String NL = System.getProperty("line.separator");

  void trackInfo(Audio539784 screen, int row)
    {
    // The item id carries the row index, and group 6 is the group under which the screen's context
    // handler shows the track info.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(6);
    screen.onContextItemSelected(item);
    host.pump();
    }

  static View infoView(Audio539784 screen)
    {
    // Finds the dialog by the same id the screen uses to show it.
    Dialog dialog = shadowOf(screen).getDialogById(Audio539784.TrackInfoDialog);
    return dialog.findViewById(R.id.scrollview);
    }

  static String text(View view, int id)
    {
    return ((TextView) view.findViewById(id)).getText().toString();
    }
  }
