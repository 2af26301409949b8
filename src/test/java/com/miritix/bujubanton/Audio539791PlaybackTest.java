/*
 * Drives Audio539791 and the AudioService that AppHost binds it to, then checks the screen
 * controls, the stored shuffle and repeat modes, auto-play from a launch extra with the
 * notification, and a PLAY intent for a playlist the service does not hold. Every media source
 * reports 3000 ms, and the service under test is the host's single instance, so the screen and the
 * test observe the same object.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import streamserver.StreamServer;

/**
 * Playback as the screen drives it: its playlist comes from the manager's expansion of the
 * resource arrays (Morning Theme, Evening Theme, the live stream, the two remote songs).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539791PlaybackTest
  {
  private StreamServer server;
  private AppHost host;
  private AudioService service;
  private ActivityController<Audio539791> controller;

  @Before
  public void setUp() throws IOException
    {
    server = new StreamServer(StreamServer.DEFAULT_PORT);
    server.start();
    // Every data source reports a 3000 ms duration with no preparation delay, which is why the
    // total time reads "0:03".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Created before any screen and before the service is fetched, so the broadcast manager is
    // reset first and the fetched service is the one the screen binds.
    host = new AppHost();
    service = host.service(AudioService.class);
    }

  @After
  public void tearDown()
    {
    // A test may already have destroyed the screen, and destroying it twice would fail.
    if (!controller.get().isDestroyed())
      controller.pause().stop().destroy();
    server.stop();
    }

  private Audio539791 start(Intent intent)
    {
    controller = Robolectric.buildActivity(Audio539791.class, intent).setup();
    host.pump();
    return controller.get();
    }

  private void click(int id)
    {
    controller.get().findViewById(id).performClick();
    host.pump();
    }

  private String text(int id)
    {
    return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

  private int visibility(int id)
    {
    return controller.get().findViewById(id).getVisibility();
    }

  /**
   * Positions are checked within 100 ms: each layout of the screen moves Robolectric's clock on.
   */
  @Test
  public void aTappedRowPlaysAndTheControlsActOnTheService()
    {
    Audio539791 activity = start(null);
    activity.onItemClick(0);
    host.pump();
    assertTrue(service.isPlaying());
    assertEquals("Morning Theme", text(R.id.track_title));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    // Advancing the main looper clock by 1 s moves playback and the screen's time display to
    // "0:01".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("0:01", text(R.id.time_current));
    assertEquals("0:03", text(R.id.time_total));

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // fromUser true makes the screen treat this as a user drag and seek the service to 2000 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    host.pump();
    assertEquals(2000, service.getCurrentPosition(), 100);

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    // Resuming keeps the position the pause left, which is still about 2000 ms.
    assertEquals(2000, service.getCurrentPosition(), 100);

    click(R.id.next);
    assertEquals("Evening Theme", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Theme", text(R.id.track_title));

    activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    host.pump();
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    }

  @Test
  public void shuffleAndRepeatAreStoredAndRestoredOnTheNextStart()
    {
    Audio539791 activity = start(null);
    click(R.id.indicator_shuffle);
    // A single tap on each indicator moves the modes to SHUFFLE and ONE_TRACK.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    // Destroying the screen and pumping gives the modes time to be stored before the next start
    // reads them.
    controller.pause().stop().destroy();
    host.pump();

    activity = start(null);
    Menu menu = shadowOf(activity).getOptionsMenu();
    // The menu is re-prepared so its checked items reflect the restored modes.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

  @Test
  public void aLaunchTrackPlaysOnceBoundAndTheNotificationReopensTheScreen()
    {
    // AutoPlayTrack 1 is the second playlist entry, Evening Theme, which plays as soon as the
    // screen has bound the service.
    Intent launch = new Intent(host.app, Audio539791.class).putExtra("AutoPlayTrack", 1);
    start(launch);
    assertTrue(service.isPlaying());
    assertEquals("Evening Theme", service.getNowPlayingText());

    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(R.id.audio_playback_notification);
    // The notification's content intent must reopen this screen, with the fromNotification flag
    // set.
    Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Audio539791.class.getName(), reopen.getComponent().getClassName());
    assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

  /**
   * The PLAY is built as the screen's context action 11 builds it.
   */
  @Test
  public void aPlayForAnotherPlaylistLoadsItThroughItsManagerThenPlays()
    {
    start(null);
    // With the screen gone, only the PLAY intent and its load intent can put the screen's playlist
    // back into the service.
    controller.pause().stop().destroy();
    host.pump();
    Playlist other = new Playlist();
    other.id = "other";
    // The service now holds a playlist whose id differs from the one the PLAY intent names.
    service.setPlaylist(other);

    Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
    play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
    play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio539791_PlaylistManager.getCurrentPlaylist().id);
    Intent load = Audio539791_PlaylistManager.createLoadIntent(host.app, "Audio539791_playlist.json");
    // The load is wrapped as a service PendingIntent, so the service has to fire it to get the
    // named playlist; AppHost delivers that start as it would any other.
    play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0));
    host.app.startService(play);
    host.pump();
    assertTrue(service.isPlaying());
    assertEquals("Evening Theme", service.getNowPlayingText());
    // The service ends up holding the manager's playlist and playing its second track, Evening
    // Theme.
    assertEquals(Audio539791_PlaylistManager.getCurrentPlaylist().id, service.getPlaylist().id);
    }
  }
