/*
 * Plays a playlist's current item through one MediaPlayer at a time, as a service that is both
 * started and bound. Actions arriving through onStartCommand go to play, pause, stop or a move in
 * the playlist. The playlist managers reach the running instance through static callbacks that
 * post to the main thread, which is how a PLAY for a playlist not yet loaded gets finished. Each
 * play releases the old player, builds a new one and prepares it asynchronously. Its listeners
 * then start playback, move on at completion or fail, and every state change is written to the
 * playlist and broadcast.
 */
package com.miritix.bujubanton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist through a MediaPlayer, as a started and bound service.
 * Every change is told to the screens by local broadcasts; while a track plays the service runs in
 * the foreground with a notification that reopens the playlist's owner screen.
 */
public class AudioService extends Service
  {
  /**
   * setState broadcasts the constant's name, so renaming a constant changes what receivers get.
   */
  public enum PlayerState { Stopped, Preparing, Playing, Paused }

  static final String ACTION_START = "com.miritix.bujubanton.audio.action.START";
  static final String ACTION_PLAY = "com.miritix.bujubanton.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.miritix.bujubanton.audio.action.PAUSE";
  static final String ACTION_STOP = "com.miritix.bujubanton.audio.action.STOP";
  static final String ACTION_NEXT = "com.miritix.bujubanton.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "com.miritix.bujubanton.audio.action.PREVIOUS";

  static final String BROADCAST_STATE_CHANGED = "com.miritix.bujubanton.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.miritix.bujubanton.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.bujubanton.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.miritix.bujubanton.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.miritix.bujubanton.broadcast.ERROR";

  static final String EXTRA_STATE = "com.miritix.bujubanton.extra.STATE";
  static final String EXTRA_SEEK_POSITION = "com.miritix.bujubanton.extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.bujubanton.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "com.miritix.bujubanton.extra.ERROR_MESSAGE";
  static final String EXTRA_TRACK_INDEX = "com.miritix.bujubanton.extra.TRACK_INDEX";
  static final String EXTRA_PLAYLIST_ID = "com.miritix.bujubanton.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.bujubanton.extra.PLAYLIST_LOAD_INTENT";

  private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
  private static final int POSITION_INTERVAL_MILLIS = 1000;

  /**
   * The running service, for the playlist managers' static calls; set in onCreate, cleared in
   * onDestroy.
   */
  private static volatile AudioService instance;

  /** Milliseconds to start the next played track at. */
  public int trackOffset;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcaster;
  private MediaPlayer player;
  /**
   * volatile, so threads other than the main one see the latest value through the getters.
   */
  private volatile PlayerState state = PlayerState.Stopped;
  private volatile boolean prepared;
  private volatile Playlist playlist;
  private volatile AudioItem currentItem;
  private String nowPlayingText = "";
  /**
   * Turned off through setAutoResume and back on by every play call.
   */
  private boolean autoResume = true;
  /** The offset the track being prepared starts at. */
  private int startOffset;
  /** A playlist asked for by a PLAY for another playlist, and the track to play once it comes. */
  private String pendingPlaylistId;
  /**
   * Only meaningful while pendingPlaylistId is non-null.
   */
  private int pendingTrackIndex;

  private final Runnable positionUpdater = new Runnable()
    {
    @Override
    public void run()
      {
      // The chain ends by itself once the state leaves Playing. pause and releasePlayer also
      // remove it directly.
      if (state == PlayerState.Playing)
        {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // getCurrentPosition gives -1 if the player isn't prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcaster.sendBroadcast(intent);
        handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
      }
    };

  /**
   * Called by a playlist manager, on any thread, when it has loaded a playlist.
   */
  static void onPlaylistLoaded(Playlist playlist)
    {
    offerPlaylist(playlist);
    }

  /**
   * Called by a playlist manager, on any thread, when it has expanded a playlist.
   */
  static void onPlaylistExpanded(Playlist playlist)
    {
    offerPlaylist(playlist);
    }

  private static void offerPlaylist(final Playlist playlist)
    {
    // instance is read once, so onDestroy clearing it after the check cannot affect this call.
    final AudioService service = instance;
    if (service != null && playlist != null)
      service.handler.post(new Runnable()
        {
        @Override
        public void run()
          {
          service.adoptPendingPlaylist(playlist);
          }
        });
    }

  /**
   * Plays the waiting track when the playlist is the one a PLAY asked for and it has items.
   */
  private void adoptPendingPlaylist(Playlist loaded)
    {
    // A different id or an empty playlist is ignored. An empty report leaves the request waiting,
    // so a later non-empty report of the same id still plays.
    if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.getCount() > 0)
      {
      pendingPlaylistId = null;
      setPlaylist(loaded);
      // Set before play, which plays whatever item is current.
      loaded.setCurrentIndex(pendingTrackIndex);
      play();
      }
    }

  @Override
  public void onCreate()
    {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    instance = this;
    }

  @Override
  public void onDestroy()
    {
    instance = null;
    handler.removeCallbacks(positionUpdater);
    releasePlayer();
    super.onDestroy();
    }

  @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // The dispatch runs on the main thread. An unknown action falls through, and the service keeps
    // running.
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action))
      onPlay(intent);
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action))
      stop();
    else if (ACTION_NEXT.equals(action))
      {
      // At the end of the list moveNext gives false and nothing changes, including what is playing
      // now.
      if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL))
        play();
      }
    else if (ACTION_PREVIOUS.equals(action))
      {
      if (playlist != null && playlist.movePrevious())
        play();
      }
    // START_NOT_STICKY: the system won't recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
    }

  /**
   * A PLAY naming another playlist than the current one sends that playlist's load intent, and
   * the track is played when the manager reports the playlist. Otherwise TRACK_INDEX, when given,
   * becomes the current track; with no current track the first of the playback order is played.
   */
  private void onPlay(Intent intent)
    {
    String playlist_id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // No playlist id means the current playlist; naming the current playlist's id does too.
    if (playlist_id != null && (playlist == null || !playlist_id.equals(playlist.id)))
      {
      pendingPlaylistId = playlist_id;
      // Defaults to the first track when the extra is missing.
      pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
      PendingIntent load_intent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Without a load intent the request still waits, and a manager's later report of that
      // playlist plays it.
      if (load_intent != null)
        {
        try
          {
          load_intent.send();
          }
        catch (PendingIntent.CanceledException e)
          {
          // A cancelled load intent drops the request, so a later report of that playlist plays
          // nothing.
          pendingPlaylistId = null;
          }
        }
      return;
      }

    if (playlist == null)
      return;
    if (intent.hasExtra(EXTRA_TRACK_INDEX))
      playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
    // With no current item, moveNext in MANUAL mode chooses the first item of the playback order.
    if (playlist.getCurrentItem() == null)
      playlist.moveNext(Playlist.AdvanceMode.MANUAL);
    play();
    }

  /**
   * Plays the playlist's current item. With auto-resume on, a paused current item resumes where
   * it paused; otherwise the item is prepared anew and starts at trackOffset, which that uses up.
   * Either way auto-resume is on again for the next PLAY.
   */
  private void play()
    {
    // Leaves everything unchanged when there is no playlist or no current item.
    AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
    if (item == null)
      return;

    // Resumes only when the same type and uri is paused. The same track reached again after a stop
    // or a move to another track is prepared anew.
    boolean resume = autoResume && state == PlayerState.Paused && item.isSame(currentItem);
    // Reset before the branch, so both paths turn auto-resume on again.
    autoResume = true;
    if (resume)
      {
      player.start();
      setState(PlayerState.Playing);
      startPlaying();
      return;
      }

    // The offset is used up. For example, trackOffset 30000 makes this track start at 30000 ms and
    // leaves 0 for the next one.
    startOffset = trackOffset;
    trackOffset = 0;
    // Stops the position broadcasts and clears prepared before the old player is dropped. Until
    // onPrepared the getters return -1.
    releasePlayer();
    currentItem = item;
    nowPlayingText = item.title;
    setState(PlayerState.Preparing);
    Intent text_intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    text_intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
    broadcaster.sendBroadcast(text_intent);
    // TRACK_CHANGED carries no extras; receivers read the new item from getCurrentItem.
    broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

    player = new MediaPlayer();
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
      @Override
      public void onPrepared(MediaPlayer mp)
        {
        prepared = true;
        // Only a positive offset seeks, so 0 starts from the beginning without a seek call.
        if (startOffset > 0)
          mp.seekTo(startOffset);
        mp.start();
        setState(PlayerState.Playing);
        startPlaying();
        }
      });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
      @Override
      public void onCompletion(MediaPlayer mp)
        {
        // AUTOMATIC mode lets the playlist apply its repeat and shuffle rules. When no next item
        // follows, the service stops and leaves the foreground.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC))
          play();
        else
          stop();
        }
      });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener()
      {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
        {
        fail(getString(R.string.unable_to_play, nowPlayingText, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
        }
      });

    try
      {
      if (item.isAsset())
        {
        // Assets are opened as an offset and length inside the package file. Other types pass the
        // uri straight to the player.
        AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        }
      else
        player.setDataSource(item.uri);
      player.prepareAsync();
      }
    catch (IOException e)
      {
      // Covers an asset that can't be opened and a data source the player refuses. fail stops the
      // service and then reports the error.
      fail(getString(R.string.unable_to_open, nowPlayingText));
      }
    }

  private void pause()
    {
    // Only Playing can pause. A track still preparing keeps on and starts when ready.
    if (state == PlayerState.Playing)
      {
      player.pause();
      handler.removeCallbacks(positionUpdater);
      setState(PlayerState.Paused);
      }
    }

  private void stop()
    {
    // Releases the player before the Stopped broadcast, then drops the notification and ends the
    // service.
    releasePlayer();
    setState(PlayerState.Stopped);
    stopForeground(true);
    stopSelf();
    }

  /**
   * Stops, then reports the message, so the screen shows it in place of the title that Stopped
   * clears.
   */
  private void fail(String message)
    {
    // The error broadcast comes after the Stopped one, so receivers handle it last.
    stop();
    Intent intent = newBroadcast(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcaster.sendBroadcast(intent);
    }

  private void releasePlayer()
    {
    handler.removeCallbacks(positionUpdater);
    prepared = false;
    if (player != null)
      {
      player.release();
      player = null;
      }
    }

  /**
   * Starts the position broadcasts and puts the service in the foreground.
   */
  private void startPlaying()
    {
    // Removing before posting keeps one chain running when a resume or re-prepare calls this
    // again. The first position goes out at once.
    handler.removeCallbacks(positionUpdater);
    handler.post(positionUpdater);
    // Calling this again replaces the notification, so the title follows the new track.
    startForeground(R.id.audio_playback_notification, buildNotification());
    }

  /**
   * Its content intent reopens the playlist's owner screen, or the app's launch screen when the
   * playlist names none.
   */
  private Notification buildNotification()
    {
    // Channels exist from API 26. Creating one with an id that already exists makes no second
    // channel.
    if (Build.VERSION.SDK_INT >= 26)
      {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                                                getString(R.string.audio_playback_notification_channel),
                                                                NotificationManager.IMPORTANCE_LOW));
      }

    String owner = playlist != null ? playlist.ownerClassName : null;
    Intent intent;
    if (owner != null)
      intent = new Intent().setClassName(this, owner).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    else
      intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Marks the launch as coming from the notification for the opened screen.
    intent.putExtra("fromNotification", true);
    // FLAG_UPDATE_CURRENT with request code 0 keeps one pending intent and refreshes its extras.
    // FLAG_IMMUTABLE is added from API 23.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

    return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(nowPlayingText)
      .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
      .setOngoing(true)
      .build();
    }

  private void setState(PlayerState new_state)
    {
    state = new_state;
    // The playlist object keeps the last state too, so it stays with the playlist after a switch.
    if (playlist != null)
      playlist.playerState = new_state;
    Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, new_state.name());
    broadcaster.sendBroadcast(intent);
    }

  private static Intent newBroadcast(String action)
    {
    Intent intent = new Intent(action);
    // Every broadcast of the service carries CATEGORY_DEFAULT, like the cache services' replies.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
    }

  /**
   * Hands out the action strings used in intents to this service.
   */
  String getPlayAction() { return ACTION_PLAY; }
  String getPauseAction() { return ACTION_PAUSE; }
  String getStopAction() { return ACTION_STOP; }
  String getNextAction() { return ACTION_NEXT; }
  String getPreviousAction() { return ACTION_PREVIOUS; }

  Playlist getPlaylist()
    {
    return playlist;
    }

  void setPlaylist(Playlist playlist)
    {
    this.playlist = playlist;
    }

  /**
   * The item last given to the player; it stays after a stop.
   */
  AudioItem getCurrentItem()
    {
    return currentItem;
    }

  String getNowPlayingText()
    {
    return nowPlayingText;
    }

  PlayerState getState()
    {
    return state;
    }

  boolean isPlaying()
    {
    return state == PlayerState.Playing;
    }

  boolean isPaused()
    {
    return state == PlayerState.Paused;
    }

  boolean isStopped()
    {
    return state == PlayerState.Stopped;
    }

  boolean isPrepared()
    {
    return prepared;
    }

  /**
   * True for a live stream or a remote file.
   */
  boolean isStreaming()
    {
    AudioItem item = currentItem;
    // A remote file counts as streaming even after it has been fully cached.
    return item != null && (item.type.isLiveStream() || item.isDownloadable());
    }

  int getCurrentPosition()
    {
    // -1 means unprepared: before onPrepared or after a release.
    return prepared ? player.getCurrentPosition() : -1;
    }

  int getDuration()
    {
    return prepared ? player.getDuration() : -1;
    }

  void seekTo(int millis)
    {
    // Ignored until prepared. A start position set before then must go through trackOffset
    // instead.
    if (prepared)
      player.seekTo(millis);
    }

  /**
   * With auto-resume on, the next PLAY of the paused current track resumes it; off, the track
   * starts again at trackOffset. A PLAY turns it on again.
   */
  void setAutoResume(boolean autoResume)
    {
    this.autoResume = autoResume;
    }

  Playlist.RepeatMode getRepeatMode()
    {
    // Without a playlist these report OFF and SEQUENTIAL, and the setter does nothing.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

  void setRepeatMode(Playlist.RepeatMode mode)
    {
    if (playlist != null)
      playlist.repeatMode = mode;
    }

  Playlist.ShuffleMode getShuffleMode()
    {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
  }
