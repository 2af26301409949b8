/*
 * Tests the track-info action and the parsing of the stream's status page. Each test starts a
 * StreamServer and Audio539791, opens track info for a row through trackInfo, and pumps AppHost so
 * the lookup and its dialogs finish. For the live stream the dialog shows the server's status, and
 * for a bundled file it shows tags read through MediaMetadataRetriever. A failed lookup gives a
 * toast, and its URL is then shown without another lookup. infoView and text read the dialog back,
 * with text giving null for a hidden field.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/** Track info from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
  {
  /**
   * Must match DEFAULT_PORT and the server's /live path, which is the live row's address.
   */
  static final String LIVE = "http://localhost:18080/live";
  /**
   * Expected dialog lines are joined with this separator.
   */
  static final String NL = System.getProperty("line.separator");

  /**
   * JUnit makes a new instance for each test, so each test gets its own AppHost.
   */
  final AppHost host = new AppHost();
  StreamServer server;
  ActivityController<Audio539791> controller;
  Audio539791 screen;

  /** Starts the server and the screen, which lists its expanded playlist: Morning Theme, Evening
   * Theme, Bujubanton Live, then the songs of the remote playlist. */
  @Before
  public void setUp() throws Exception
    {
    startServer();
    controller = Robolectric.buildActivity(Audio539791.class).setup();
    screen = controller.get();
    host.pump();
    }

  @After
  public void tearDown()
    {
    server.stop();
    }

  /**
   * Kept separate so that a test can start the server again after stopping it.
   */
  void startServer() throws Exception
    {
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    }

  /** Track info (group 6) from the context menu of a row. */
  void trackInfo(int row)
    {
    // The row becomes the item id.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(6);
    screen.onContextItemSelected(item);
    }

  /** The track-info dialog's view, if it is showing. */
  View infoView()
    {
    Dialog dialog = shadowOf(screen).getDialogById(Audio539791.TrackInfoDialog);
    // Null when the dialog was never created or is closed, so assertNull(infoView()) means no info
    // dialog is up.
    return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

  /** Robolectric's removeDialog forgets the dialog without dismissing it. */
  void assertProgressRemoved()
    {
    // Checks that the screen gave up the dialog id, not that the dialog disappeared.
    assertNull(shadowOf(screen).getDialogById(Audio539791.ProgressDialog));
    }

  static String text(View view, int id)
    {
    TextView text = view.findViewById(id);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

  @Test
  public void liveStreamShowsItsServerStatus() throws Exception
    {
    server.setSongTitle("Song, with, commas");
    // Reading one byte waits until the server has counted this listener, so the status page
    // reports it.
    InputStream listener = new URL(LIVE).openStream();
    listener.read();
    trackInfo(2);
    host.pump();
    // Closed only after the pump, so the listener is still connected while the status is fetched.
    listener.close();

    View view = infoView();
    // The playlist title, a blank line, then the server's song title with its commas intact.
    assertEquals("Bujubanton Live" + NL + NL + "Song, with, commas", text(view, R.id.title_text));
    assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                 + "Maximum listeners: 100" + NL + "Bitrate: 64 kbps", text(view, R.id.shoutcast_text));
    assertNull(text(view, R.id.artist_text));
    // The progress dialog, then the track-info dialog, each once.
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    assertProgressRemoved();
    }

  @Test
  public void failedLookupIsRecordedAndSkippedNextTime() throws Exception
    {
    // With the server down, the lookup for the live stream fails.
    server.stop();
    trackInfo(2);
    host.pump();
    assertEquals(LIVE, screen.lastFailedUrl);
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertNull(infoView());
    assertProgressRemoved();
    // The finished task's reference is cleared.
    assertNull(screen.trackInfoTask);

    // Even with the server back, the next request shows the dialog without a lookup.
    startServer();
    trackInfo(2);
    // No task at all: this URL failed before, so the dialog is built from the playlist entry
    // alone.
    assertNull(screen.trackInfoTask);
    host.pump();
    View view = infoView();
    assertEquals("Bujubanton Live", text(view, R.id.title_text));
    assertNull(text(view, R.id.shoutcast_text));
    assertEquals(LIVE, text(view, R.id.description_text));
    // Only the first failure made a toast.
    assertEquals(1, ShadowToast.shownToastCount());
    }

  @Test
  public void bundledFileShowsItsTagsOrTheFailure() throws Exception
    {
    // Maps each file descriptor to "asset@" plus its offset, so the metadata keyed below matches
    // what the screen opens from the asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    DataSource morning = DataSource.toDataSource("asset@" + screen.getAssets().openFd("audio/morning.wav").getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
    ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    trackInfo(0);
    host.pump();
    View view = infoView();
    // The playlist title wins over the tag title set above, while artist, album and year come from
    // the tags.
    assertEquals("Morning Theme", text(view, R.id.title_text));
    assertEquals("The Artist", text(view, R.id.artist_text));
    assertEquals("The Album", text(view, R.id.album_text));
    assertEquals("1999", text(view, R.id.year_text));
    assertEquals("morning.wav", text(view, R.id.description_text));
    assertNull(ShadowToast.getLatestToast());

    // A file whose tags can't be read: the toast instead of the dialog.
    DataSource evening = DataSource.toDataSource("asset@" + screen.getAssets().openFd("audio/evening.wav").getStartOffset());
    // Any tag read of evening.wav throws.
    ShadowMediaMetadataRetriever.addException(evening, new IllegalArgumentException());
    trackInfo(1);
    host.pump();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertProgressRemoved();
    // Progress and info dialogs for morning, then only the progress dialog for evening.
    assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

  @Test
  public void progressDialogRestoredBeforeThePlaylistReloadsLooksTheFileUp()
    {
    trackInfo(0);
    // A rotation: the new screen reloads its playlist. Android restores the progress dialog
    // before that; Robolectric's recreate restores no dialogs, so the test shows it there.
    controller.recreate();
    screen = controller.get();
    screen.showDialog(Audio539791.ProgressDialog);
    host.pump();
    // The lookup started before recreate finishes in the new screen's info dialog.
    assertEquals("Morning Theme", text(infoView(), R.id.title_text));
    }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup()
    {
    trackInfo(0);
    // Held before cancelling so that it can still be checked afterwards.
    TrackInfoTask task = screen.trackInfoTask;
    Dialog progress = ShadowDialog.getLatestDialog();
    // Its cancel listener, called at once: Dialog.cancel() would post it behind the task's result.
    shadowOf(progress).getOnCancelListener().onCancel(progress);
    host.pump();
    assertTrue(task.isCancelled());
    assertProgressRemoved();
    // Only the progress dialog was ever shown: no info dialog appeared and no toast came after the
    // cancel.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertNull(ShadowToast.getLatestToast());
    }

  @Test
  public void statusPageParsing()
    {
    // The fields are current, status, peak, max, unique and bitrate, and everything after the
    // sixth comma is the title, commas and empty parts included.
    ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>3,1,5,100,2,128,A, B,, C</body></html>");
    assertEquals("3 1 5 100 2 128 A, B,, C", metadata.currentListeners + " " + metadata.status + " " + metadata.peakListeners + " "
                 + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate + " " + metadata.getSongTitle());
    // No HTML wrapper is needed, and a trailing comma gives an empty title.
    assertEquals("", ShoutcastMetadata.parse("0,0,0,32,0,64,").getSongTitle());
    // Six fields with no title, a field that is not a number, or empty input all give null.
    assertNull(ShoutcastMetadata.parse("<body>3,1,5,100,2,128</body>"));
    assertNull(ShoutcastMetadata.parse("3,1,five,100,2,128,Song"));
    assertNull(ShoutcastMetadata.parse(""));
    }
  }
