/*
 * Drives AudioService by start intents under Robolectric's ShadowMediaPlayer and checks the state,
 * position and error broadcasts it emits for repeat, shuffle, pause and resume, failures and the
 * playback notification. setUp registers one receiver that collects those broadcasts in order.
 * send starts the service with an action and an optional track index, then pumps the host. elapse
 * advances the main looper's clock so completion, position and scheduled error callbacks fire.
 * states pulls the EXTRA_STATE sequence from the collected broadcasts, and last finds the newest
 * broadcast of an action.
 */
package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The service's own rules, on a playlist of bundled tracks built here; every track lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
  {
  private AppHost host;
  private AudioService service;
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp()
    {
    // MediaInfo takes the duration and a preparation delay; a delay of 0 lets preparation complete
    // without advancing the clock.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
    host = new AppHost();
    service = host.service(AudioService.class);
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
      {
      @Override public void onReceive(Context context, Intent intent)
        {
        broadcasts.add(intent);
        }
      }, filter);
    }

  /**
   * Titles are "T " plus the URI, which the error message and notification title assertions rely
   * on; the playlist is handed to the service before it is returned.
   */
  private Playlist playlist(AudioItem.Type type, String... uris)
    {
    Playlist playlist = new Playlist();
    playlist.id = "test";
    playlist.assetFolder = Playlist.ASSET_FOLDER;
    for (String uri : uris)
      playlist.addItem(new AudioItem(uri, "T " + uri, "", type));
    service.setPlaylist(playlist);
    return playlist;
    }

  /**
   * A negative index leaves EXTRA_TRACK_INDEX out of the intent.
   */
  private void send(String action, int index)
    {
    Intent intent = new Intent(action, null, host.app, AudioService.class);
    if (index >= 0)
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    host.app.startService(intent);
    host.pump();
    }

  /**
   * Tests pass 3100 ms, 100 ms past a track's 3000 ms end, so exactly one track completes per
   * call.
   */
  private void elapse(long millis)
    {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.pump();
    }

  private List<String> states()
    {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts)
      if (intent.hasExtra(AudioService.EXTRA_STATE))
        states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
    return states;
    }

  private Intent last(String action)
    {
    Intent found = null;
    for (Intent intent : broadcasts)
      if (intent.getAction().equals(action))
        found = intent;
    return found;
    }

  @Test
  public void repeatModeDecidesWhatFollowsTheEndOfATrack()
    {
    Playlist playlist = playlist(AudioItem.Type.ASSET, "morning.wav", "evening.wav");
    send(AudioService.ACTION_PLAY, 0);
    // With the default repeat mode, the first track's end moves to index 1 and the second's end
    // stops playback, giving the five states below.
    elapse(3100);
    assertEquals(1, playlist.getCurrentIndex());
    elapse(3100);
    assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());

    // ONE_TRACK replays the same track at its end, so the index stays 0 and playback continues.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(AudioService.ACTION_PLAY, 0);
    elapse(3100);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // Under ALL_TRACKS, NEXT moves from 0 to 1, and the end of the last track wraps back to index
    // 0.
    send(AudioService.ACTION_NEXT, -1);
    elapse(3100);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    }

  @Test
  public void tracksEndingInShuffleModeFollowTheShuffledOrder()
    {
    Playlist playlist = playlist(AudioItem.Type.FILE, "/a.wav", "/b.wav", "/c.wav", "/d.wav", "/e.wav");
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // The shuffled order is first read by walking moveNext, five steps for five tracks; resetting
    // to -1 makes PLAY start from the beginning of that order.
    playlist.shuffle();
    List<Integer> order = new ArrayList<>();
    while (playlist.moveNext(Playlist.AdvanceMode.MANUAL))
      order.add(playlist.getCurrentIndex());
    assertEquals(5, order.size());
    playlist.setCurrentIndex(-1);

    send(AudioService.ACTION_PLAY, -1);
    List<Integer> played = new ArrayList<>();
    // Each pass records the playing index and lets the track end, until the last track's end stops
    // playback.
    while (service.isPlaying())
      {
      played.add(playlist.getCurrentIndex());
      elapse(3100);
      }
    assertEquals(order, played);
    }

  @Test
  public void aPausedTrackResumesUnlessAutoResumeIsOff()
    {
    playlist(AudioItem.Type.ASSET, "morning.wav");
    send(AudioService.ACTION_PLAY, 0);
    elapse(1000);
    // One second of play gives a position broadcast of 1000 ms, and the pause and play below
    // resume from that position.
    assertEquals(1000, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    send(AudioService.ACTION_PAUSE, -1);
    send(AudioService.ACTION_PLAY, -1);
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    assertEquals(1000, service.getCurrentPosition());

    send(AudioService.ACTION_PAUSE, -1);
    service.setAutoResume(false);
    // With auto-resume off, play starts over through Preparing, the sixth state, at trackOffset
    // 2500 rather than at the paused position.
    service.trackOffset = 2500;
    send(AudioService.ACTION_PLAY, -1);
    assertEquals("Preparing", states().get(5));
    assertEquals(2500, service.getCurrentPosition());
    assertEquals(3000, service.getDuration());
    }

  @Test
  public void aFailedTrackStopsAndReportsTheError()
    {
    // No such asset is supplied, so the service goes from Preparing straight to Stopped and
    // reports "Unable to open" with the track's title.
    playlist(AudioItem.Type.ASSET, "missing.wav");
    send(AudioService.ACTION_PLAY, 0);
    assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    assertEquals("Unable to open T missing.wav", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

    MediaInfo failing = new MediaInfo(3000, 0);
    // An error with codes 1 and -1004 is scheduled at 500 ms; elapsing 600 ms passes it, and both
    // codes appear in the message.
    failing.scheduleErrorAtOffset(500, 1, -1004);
    ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
    playlist(AudioItem.Type.STREAM, "http://localhost:18080/live");
    send(AudioService.ACTION_PLAY, 0);
    assertTrue(service.isStreaming());
    elapse(600);
    assertTrue(service.isStopped());
    assertEquals("Unable to play T http://localhost:18080/live (error 1, -1004)", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

  @Test
  public void theNotificationWithoutAnOwnerOpensTheLaunchScreenAndGoesOnStop()
    {
    playlist(AudioItem.Type.ASSET, "morning.wav");
    send(AudioService.ACTION_PLAY, 0);
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(R.id.audio_playback_notification);
    // The title comes from the track, and the content intent is the launch action with the
    // fromNotification flag, as this playlist has no ownerClassName.
    assertEquals("T morning.wav", shadowOf(notification).getContentTitle().toString());
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_MAIN, intent.getAction());
    assertTrue(intent.getBooleanExtra("fromNotification", false));

    // STOP removes the notification and leaves the player unprepared.
    send(AudioService.ACTION_STOP, -1);
    assertNull(shadowOf(manager).getNotification(R.id.audio_playback_notification));
    assertFalse(service.isPrepared());
    }
  }
