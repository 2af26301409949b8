/*
 * Displays a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls. Playback is handed to a bound AudioService and downloads to a bound AudioCacheService.
 * Playlist loading and expansion run in Audio539791_PlaylistManager, which is started with intents
 * and answers with local broadcasts that PlaylistManagerReceiver turns into a new Playlist shared
 * with the audio service. onStart binds both services and registers three receivers; onStop saves
 * the playlist, unbinds and unregisters them. A long press on a row opens a context menu that can
 * set the track as a ringtone, notification or alarm sound after a permission chain, share it,
 * show its tags or stream metadata, and manage its cached copy.
 */
package com.miritix.bujubanton;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the PlaylistAdapter's row-click and
 * context-menu listener, so the adapter built in refreshPlaylistView is given this activity twice.
 */
public class Audio539791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
  {
  /**
   * -1 means no palette color has been chosen yet; onCreate replaces it with
   * ThemeColor.getDefault, and the share actions use its display name as fallback text.
   */
  int themeColor = -1;  // selected palette color
  /**
   * Static, so every instance of this activity asks the same checker; isParentReachable passes it
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Holds one of the three STORAGE_PERMISSION codes while a set-as-sound request waits on the
   * user, and -1 when nothing is pending; pendingTrackIndex always changes together with it.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * These three codes are passed as the request code to requestPermissions, so
   * onRequestPermissionsResult can tell which sound type the granted permission was for.
   */
  private static final int STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE = 1;
  private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE = 2;
  private static final int STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE = 3;
  /**
   * Kept apart from the codes 1 to 3 so onActivityResult can recognise the return from the system
   * write-settings screen.
   */
  private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
  /**
   * Overwritten in every onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Named preferences file for the shuffle and repeat keys; the list scroll position uses the
   * activity's own getPreferences file instead.
   */
  private static final String PREFS_FILENAME = "com.miritix.bujubanton.AudioActivity";
  /**
   * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age sent with a normal playlist load
   * request.
   */
  private static final int PLAYLIST_AGE_LIMIT_MILLIS = 86400000;
  private Toast toast = null;
  /**
   * Placeholder until applyToolbarTheme, called at the end of onCreate and again from
   * onToolbarSwatchReady, replaces both colors with theme values.
   */
  private int highlightColor = 0xDFFFFFFF;  // set to theme color
  private int dimColor = 0xDFFFFFFF;        // set from theme
  /**
   * serviceBound turns true only in onServiceConnected; serviceBinding is raised as soon as
   * bindService is called so a second onStart does not bind again before the connection arrives.
   * onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance = false;
  /**
   * True while the track info dialog is on screen; it is saved in the instance state so a
   * recreated activity reopens the dialog state and loads the playlist with a zero age limit.
   */
  boolean showingTrackInfo;

  /**
   * Background color from the last onToolbarSwatchReady call, applied to the player bar.
   */
  private int toolbarSwatch;

  /**
   * All true here; each flag both adds its option in onCreateItemContextMenu and gates the
   * matching case in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * The playlist shown in the list. It can be replaced by the service's instance in
   * onServiceConnected or by the manager's freshly loaded one in PlaylistManagerReceiver, so other
   * code must not hold on to an old reference.
   */
  private Playlist playlist;
  /**
   * Null until the player connection arrives and again after onDestroy; nearly every use is
   * guarded by a null check.
   */
  private AudioService audioService;

  /**
   * Receives the AudioService binding started in onStart or playTrackAt and reconciles this
   * activity's playlist with the one the service already holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
      {
      // The binder is cast to ServiceBinder and its reference dereferenced; the result may be
      // null, which the checks below and refreshPlaybackUi (which disables the seek bar when there
      // is no service) tolerate.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // Update UI
      refreshPlaybackUi();

      if (audioService!=null)
        {
        // Blinking only applies when the service is working on this activity's playlist, not one
        // left from another screen.
        if (isCurrentPlaylistPlaying())
          {
          // Start blinking if paused
          if (audioService.getState() == AudioService.PlayerState.Paused)
            {
            if (labelBlinker != null)
              labelBlinker.start();
            }
          }
        }

      // Get shared playlist from AudioService
      if (playlist!=null && audioService!=null)
        {
        // Three outcomes: a service with no or an empty playlist is given ours; a service holding
        // the same playlist has its instance adopted here so both sides share one current index
        // and state; a service on a different playlist is left as it is.
        Playlist service_playlist = audioService.getPlaylist();
        if (service_playlist ==null || service_playlist.getCount()==0)
          {
          audioService.setPlaylist(playlist);
          audioService.trackOffset = 0;
          audioService.setAutoResume(false);
          }
        else
          {
          // Adopt the service's copy of the same playlist
          if (playlist.isSamePlaylist(service_playlist))
            {
            playlist = service_playlist;
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            // The adapter still points at the replaced object, so it is switched to the service's
            // instance to keep the rows in step with playback.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null)
              adapter.setPlaylist(service_playlist);
            }
          }

        // autoPlayTrack comes from the AutoPlayTrack intent extra read in onCreate; it is consumed
        // once and reset to -1 so a later rebind does not start it again, e.g. extra 3 plays row 3
        // a single time.
        if (autoPlayTrack >= 0)
          {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending)
          {
          // With no specific track requested, a pending autoplay starts from the first row.
          playTrackAt(0);
          autoPlayPending = false;
          }
        }

      // Icons are refreshed from the persisted modes, which getShuffleMode and getRepeatMode read
      // first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
      }

    @Override
    public final void onServiceDisconnected(ComponentName className)
      {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
      }
    };


  /**
   * Maps a RingtoneManager type to its user-visible label for toasts; any other value throws
   * IllegalArgumentException, so callers may pass only the ringtone, notification or alarm type.
   */
  private String getSoundTypeLabel(int type)
    {
    int text_res_id;
    switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE : { text_res_id = R.string.ringtone; break; }
      case RingtoneManager.TYPE_NOTIFICATION : { text_res_id = R.string.notification_sound; break; }
      case RingtoneManager.TYPE_ALARM : { text_res_id = R.string.alarm_sound; break; }
      default: { throw new IllegalArgumentException("Invalid type: " + String.valueOf(type)); }
      }

    return getString(text_res_id);
    }

  /**
   * First step of the set-as-sound permission chain. The type and row are stored, and on OK the
   * system screen for writing settings is opened; onActivityResult then checks canWriteSettings
   * and continues with requestPermissionForStorage. Cancelling or dismissing clears the pending
   * pair.
   */
  private void requestPermissionForWriteSettings(int for_type, int index)
    {
    pendingRequestCode = for_type;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                          {
                          // showConfirmDialog gives the same listener to both buttons, so the
                          // button is told apart by the which value.
                          switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                              // Open the system screen for the write settings permission
                              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // The package URI makes the settings screen open on this app's own
                              // entry.
                              intent.setData(Uri.parse("package:com.miritix.bujubanton"));
                              startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                            default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                            }
                          }
                        },
                      new DialogInterface.OnCancelListener()
                        {
                        @Override public void onCancel(DialogInterface dialog)
                          {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          }
                        });
    }

  /**
   * Second step of the chain: ensures WRITE_EXTERNAL_STORAGE before setItemAsSound runs. When it
   * is missing, the system prompt uses for_type as its request code and the pending index stays
   * set for onRequestPermissionsResult; when it is already granted, the sound is set straight
   * away.
   */
  private void requestPermissionForStorage(final int for_type, final int index)
    {
    // Remember request code and index in case we need to request permission
    pendingRequestCode = for_type;
    pendingTrackIndex = index;

    // The pending pair is written before this check so that every path, including the asynchronous
    // permission prompt, can find the chosen row later.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
        // Shown only when the platform reports the user has declined before; the rationale's OK
        // button then asks again with the stored request code.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                            {
                            @Override public void onClick(DialogInterface dialog, int which)
                              {
                              switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // Permission is not granted yet - ask for it
                                  ActivityCompat.requestPermissions(Audio539791.this,
                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRequestCode);
                                  break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                                default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                                }
                              }
                            },
                          new DialogInterface.OnCancelListener()
                            {
                            @Override public void onCancel(DialogInterface dialog)
                              {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              }
                            });
        }
      else
        {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, for_type);
        }
      }
    else
      {
      // Permission has already been granted--can save files now
      switch(for_type)
        {
        // Request code to sound type, e.g. code 2 becomes TYPE_NOTIFICATION; an unknown code sets
        // nothing but still clears the pending pair below.
        case STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE:
          {
          setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
          }
        case STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE:
          {
          setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
          }
        case STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE:
          {
          setItemAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
          }
        default:
          break;
        }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
      }
    }

  /**
   * Asks the playlist manager service to load the saved playlist file if it is no older than
   * max_age_millis; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
   * PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(long max_age_millis)
    {
    Intent load_intent = new Intent(AudioPlaylistLoadAction, null, Audio539791.this, Audio539791_PlaylistManager.class);
    load_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.FILENAME", PlaylistFilename);
    load_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
    Audio539791.this.startService(load_intent);
    // Wait for PlaylistLoaded broadcast...
    }

  // ----- BroadcastReceiver to track state changes to AudioService ----------------------------------------------------
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Follows AudioService through local broadcasts: state changes, position ticks, now-playing text
   * and errors. It is registered in onStart and removed in onStop, so it only runs while the
   * activity is visible.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();
      // Broadcasts about a playlist other than this activity's are dropped so they don't overwrite
      // this screen's controls.
      if (!isCurrentPlaylistPlaying())
        return;

      if ("com.miritix.bujubanton.broadcast.STATE_CHANGED".equals(action))
        {
        String string = intent.getStringExtra("com.miritix.bujubanton.extra.STATE");

        // Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast must
        // carry a valid PlayerState name in its STATE extra.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(string);
        switch (state)
          {
          // A new track is about to start: its title is shown, the pause button appears, blinking
          // stops and the position restarts at 0:00.
          case Preparing:
            {
            if (audioService!=null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopLabelBlink();
            if (seekBar!=null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
            }
          case Playing:
            {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopLabelBlink();
            break;
            }
          // While paused, the current-time label blinks until a later Preparing, Playing or
          // Stopped state stops it.
          case Paused:
            {
            updatePlayPauseButtons(false);
            // Start blinking label
            if (labelBlinker!=null)
              labelBlinker.start();
            break;
            }
          case Stopped:
            {
            // onStop drops the seekBar reference, so it is looked up again here in case the
            // broadcast arrives before refreshPlaybackUi has run.
            if (seekBar == null)
              seekBar = findViewById(R.id.seekbar);
            if (seekBar!=null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopLabelBlink();
            // The title is blanked on stop unless it already shows the no-track text, which is
            // kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
            }
          default:
            break;
          }

        // Update the Adapter's views
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows are redrawn so each one reflects the new player state.
        if (adapter!=null)
          adapter.notifyDataSetChanged();
        }
      else if ("com.miritix.bujubanton.broadcast.POSITION_CHANGED".equals(action))
        {
        if (seekBar!=null)
          {
          // The position is in the same unit as AudioService.getDuration, which refreshPlaybackUi
          // sets as the seek bar maximum; a missing extra reads as 0.
          int elapsed = intent.getIntExtra("com.miritix.bujubanton.extra.SEEK_POSITION", 0);
          seekBar.setProgress(elapsed);
          setCurrentTimeText(TimeFormatter.format(elapsed));
          }
        }
      else if ("com.miritix.bujubanton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        String nowPlaying = intent.getStringExtra("com.miritix.bujubanton.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no-track label. While the player is stopped, new text is
        // blanked unless the label currently reads no-track, in which case the new text is shown
        // as sent.
        if (nowPlaying==null || nowPlaying.length()==0)
          nowPlaying = getString(R.string.no_track);
        else
          {
          // Don't display title if playback is stopped
          if (audioService!=null && audioService.getState() ==AudioService.PlayerState.Stopped && statusText !=null && !statusText.equals(getString(R.string.no_track)))
            {
            nowPlaying = "";
            }
          }

        setTrackTitle(nowPlaying);
        }
      else if ("com.miritix.bujubanton.broadcast.TRACK_CHANGED".equals(action))
        {
        }
      else if ("com.miritix.bujubanton.broadcast.ERROR".equals(action))
        {
        // A null message leaves the current title unchanged.
        String error_message = intent.getStringExtra("com.miritix.bujubanton.extra.ERROR_MESSAGE");
        if (error_message != null)
          setTrackTitle(error_message);
        }
      }
    }

  // ----- BroadcastReceiver to track state changes to audio cache -----------------------------------------------------
  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      }
    }

  // ----- BroadcastReceiver to track ringtone change events -----------------------------------------------------------
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Reports the outcome of SetRingtoneService, started by setItemAsSound, as a long toast; the
   * success toast puts the sound type label carried in the broadcast into the sound_set_as string.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();

      if ("com.miritix.bujubanton.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        Toast.makeText(Audio539791.this, getString(R.string.sound_set_as, intent.getStringExtra("com.miritix.bujubanton.SetRingtoneService.SOUND_TYPE_LABEL")), Toast.LENGTH_LONG).show();
        }
      else if ("com.miritix.bujubanton.SetRingtoneService.ERROR".equals(action))
        {
        Toast.makeText(Audio539791.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
        }
      }
    }

  // ----- BroadcastReceiver to track state changes to Playlist Manager ------------------------------------------------
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Handles the playlist manager's replies. Loaded and expanded playlists are adopted and shared
   * with the audio service; a not-loaded reply starts an expansion; an expansion error stops the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();

      if (PlaylistLoadedAction.equals(action))
        {
        final boolean should_autoplay;
        // Decided before the playlist is swapped: false when there is no service or the service
        // holds a different playlist, true when it holds none or the same one. With &&, binding
        // tighter than ||, a null service always gives false.
        if (audioService ==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist))
          should_autoplay = false;
        else
          should_autoplay = true;

        // Modes are read before the swap so the persisted shuffle and repeat settings carry over
        // to the new instance.
        final Playlist.RepeatMode repeat_mode = getRepeatMode();
        final Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        // The loaded playlist is fetched through the manager's static accessor; a null result
        // leaves everything as it was.
        final Playlist new_playlist = Audio539791_PlaylistManager.getCurrentPlaylist();
        if (new_playlist != null)
          {
          playlist = new_playlist;
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;

          // Adopt the new Playlist reference -- set it on the service
          // Transfers the playing position from the service's copy to the new playlist, then hands
          // the new playlist to the service. It is written as a Runnable so the early return can
          // skip the hand-over while the later UI steps still run.
          Runnable adopt_action = new Runnable()
            {
            @Override
            public void run()
              {
              if (audioService != null && new_playlist != null)
                {
                Playlist service_playlist = audioService.getPlaylist();  // current playlist in service
                if (service_playlist != null)
                  {
                  Playlist.refreshSharedState();

                  // At this point playlist and new_playlist are the same object. If the service's
                  // copy differs in content and is not even the same playlist, the hand-over is
                  // skipped and the service keeps what it is playing.
                  if (!service_playlist.matches(playlist))
                    {
                    if (!service_playlist.isSamePlaylist(new_playlist))
                      return;

                    // Try to match the last played track
                    int service_index = service_playlist.getCurrentIndex();
                    // The service index is kept when it still points at the item the service is
                    // playing; otherwise that item is searched in the new list by identity, then
                    // by URI. E.g. service index -1 and the item's URI found at row 4 gives 4; a
                    // failed search gives -1, which isValidIndex rejects.
                    final int idx;
                    if (service_index==-1 || !AudioItem.same(service_playlist.getItem(service_index), audioService.getCurrentItem()))
                      {
                      AudioItem current_item = audioService.getCurrentItem();
                      int found_index;
                      if (current_item != null)
                        {
                        found_index = new_playlist.indexOf(current_item);
                        if (found_index==-1)
                          {
                          found_index = playlist.indexOfUri(current_item.uri);
                          }
                        }
                      else
                        found_index = -1;
                      idx = found_index;
                      }
                    else
                      idx = service_index;
                    if (playlist.isValidIndex(idx))
                      playlist.setCurrentIndex(idx);
                    }

                  // Copies the service's current player state into the new playlist before it is
                  // handed to the service.
                  playlist.playerState = audioService.getState();
                  }
                audioService.setPlaylist(new_playlist);
                audioService.trackOffset = 0;
                }
              }
            };
          adopt_action.run();

          // Rebuilds or repoints the adapter, restores the scroll position and may consume a
          // pending autoplay request.
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The adopted playlist is written back through the manager right after loading.
          savePlaylist();

          // When true, audioService is non-null by the rule above, so no further check is needed
          // before handing it this playlist.
          if (should_autoplay)
            {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            }

          // The playback controls are refreshed and, for a paused playlist of ours, the time label
          // starts blinking as in onServiceConnected.
          refreshPlaybackUi();
          if (audioService!=null)
            {
            if (isCurrentPlaylistPlaying())
              {
              // Start blinking if paused
              if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                if (labelBlinker != null)
                  labelBlinker.start();
                }
              }
            }
          }
        }
      else if (PlaylistNotLoadedAction.equals(action))
        {
        // Nothing usable was saved, so the playlist is rebuilt from the track resources instead.
        expandPlaylist();
        }
      else if (PlaylistExpandedAction.equals(action))
        {
        // Same adoption as the loaded case, except that no save is requested here (the expand
        // request already asked the manager to save) and the refresh spinner is hidden whether or
        // not a playlist came back.
        final boolean should_autoplay;
        if (audioService ==null || audioService.getPlaylist()!=null && !audioService.getPlaylist().isSamePlaylist(playlist))
          should_autoplay = false;
        else
          should_autoplay = true;

        final Playlist.RepeatMode repeat_mode = getRepeatMode();
        final Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        final Playlist new_playlist = Audio539791_PlaylistManager.getCurrentPlaylist();
        if (new_playlist != null)
          {
          playlist = new_playlist;
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;

          Runnable adopt_action = new Runnable()
            {
            @Override
            public void run()
              {
              if (audioService!=null && new_playlist!=null)
                {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null)
                  {
                  Playlist.refreshSharedState();

                  if (!service_playlist.matches(playlist))
                    {
                    if (!service_playlist.isSamePlaylist(new_playlist))
                      return;

                    // Try to match the last played track
                    int service_index = service_playlist.getCurrentIndex();
                    final int idx;
                    if (service_index==-1 || !AudioItem.same(service_playlist.getItem(service_index), audioService.getCurrentItem()))
                      {
                      AudioItem current_item = audioService.getCurrentItem();
                      int found_index;
                      if (current_item != null)
                        {
                        found_index = new_playlist.indexOf(current_item);
                        if (found_index==-1)
                          {
                          found_index = playlist.indexOfUri(current_item.uri);
                          }
                        }
                      else
                        found_index = -1;
                      idx = found_index;
                      }
                    else
                      idx = service_index;
                    if (playlist.isValidIndex(idx))
                      playlist.setCurrentIndex(idx);
                    }

                  playlist.playerState = audioService.getState();
                  }
                audioService.setPlaylist(new_playlist);
                audioService.trackOffset = 0;
                }
              }
            };

          adopt_action.run();

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (should_autoplay)
            {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            }
          }

        hideRefreshAction();
        }
      else if (PlaylistSavedAction.equals(action))
        {
        }
      else if (ErrorAction.equals(action))
        {
        String status = intent.getStringExtra(PlaylistStatusExtra);
        if (status !=null)
          {
          // The STATUS extra must be a PlaylistStatus name or valueOf throws; only ERROR_EXPANDING
          // is acted on here.
          PlaylistStatus reason = PlaylistStatus.valueOf(status);
          switch (reason)
            {
            case ERROR_EXPANDING:
              // Reset the progress display when expanding fails
              hideRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }

  /**
   * The values shown by the track info dialog; onSaveInstanceState and onCreate carry them across
   * activity recreation, so an open dialog comes back with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info lookup is in progress; set from the context menu and cleared when the
   * lookup ends or is cancelled. A non-null value restored in onCreate counts as track info being
   * shown.
   */
  AudioItem trackInfoItem;
  private View trackInfoView;
  /**
   * The running lookup task; cancelled from the progress dialog's cancel listener and from
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile, so a write from one thread is seen by readers on others. It is restored
   * from and saved to the instance state, and differsFromLastFailedUrl stops stream metadata from
   * being fetched again for a URL equal to it.
   */
  volatile String lastFailedUrl;

  /**
   * True when the service is bound and holds this activity's playlist; it says nothing about
   * whether audio is actually playing.
   */
  private boolean isCurrentPlaylistPlaying()
    {
    return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

  /**
   * Exactly one of play and pause is shown; pause only when the caller says audio is playing and
   * the service holds this playlist. The views are looked up lazily because onStop and playTrackAt
   * may have dropped them.
   */
  private void updatePlayPauseButtons(boolean playing)
    {
    boolean is_current_playing = playing && isCurrentPlaylistPlaying();

    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton!=null)
      {
      if (is_current_playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
      }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton!=null)
      {
      if (is_current_playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
      }
    }

  /**
   * Builds the share text for a track. With a title, optional album, artist and year are joined in
   * brackets, e.g. title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
   * shareable URI is appended after a space. Without a title the URI alone is used, and the result
   * is wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item)
    {
    String track_info = "";
    String headline = "";

    if (item != null && item.title != null && item.title.length()>0)
      {
      String albumText = item.album;
      String artistText = item.artist;
      String yearText = item.year;

      boolean hasAlbum = (albumText != null && albumText.length()>0);
      boolean hasArtist = (artistText != null && artistText.length()>0);
      boolean hasYear = (yearText != null && yearText.length()>0);

      if(hasAlbum || hasArtist || hasYear)
        {
        String temp = item.title + " (";

        // Build string
        if(hasAlbum)
          {
          temp += albumText;
          if (hasArtist)
            temp += ", " + artistText;
          if(hasYear)
            temp += ", " + yearText;
          }
        else if(hasArtist)
          {
          temp += artistText;
          if(hasYear)
            temp += ", " + yearText;
          }
        else if (hasYear)
          temp += yearText;

        headline = temp + ")";
        }
      else
      headline = item.title;

      track_info = headline;

      if (item.hasShareableUri())
        {
        if (track_info.length()>0)
          track_info += " ";

        track_info += item.uri;
        }
      }
    else if (item != null && item.uri != null && item.uri.length()>0)
      track_info = item.uri;
    else
      track_info = "";

    return getString(R.string.listening_to, track_info);
    }

  /**
   * A null URL never differs, so no remote lookup is started for it; when lastFailedUrl is null,
   * any non-null URL differs.
   */
  private boolean differsFromLastFailedUrl(String url)
    {
    return (url != null ? !url.equals(lastFailedUrl) : false);
    }

  /**
   * Called with the remote stream lookup's result. The task and item are cleared first so a late
   * cancel of the progress dialog finds nothing to cancel; the dialog swap runs through the
   * handler on the main thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
      {
      handler.post(new Runnable()
        {
        @Override
        public void run()
          {
          removeDialog(ProgressDialog);
          // Compared with ShoutcastMetadata.empty() by reference, so only that exact instance
          // counts as no metadata.
          if (metadata != null && metadata != ShoutcastMetadata.empty())
            {
            String sep = System.getProperty("line.separator");
            // A non-empty song title goes under the track title after two line separators, e.g.
            // "Radio One", blank line, "Current Song".
            trackInfoTitle = (metadata.getSongTitle().length()>0 ? item.title + sep + sep + metadata.getSongTitle() : item.title);
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            trackInfoShoutcast = getString(metadata.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                   + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                   + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                   + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                   + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
            }
          else
            {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            }
          // Artist, album and year are cleared so values from an earlier file lookup don't appear
          // for a stream.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog triggers onPrepareDialog, which copies these fields into the dialog's
          // views.
          showDialog(TrackInfoDialog);
          }
        });
      }
    }

  /**
   * Applies a shuffle mode to this activity's playlist and to the service's playlist, persists its
   * name and shows the message if non-empty. Shuffling the service's copy is skipped when its
   * order already equals the local one, so a shared order is not reshuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    if (playlist!=null)
      {
      playlist.shuffleMode = mode;
      if (playlist.shuffleMode== Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
      }

    Playlist service_playlist;
    if (audioService!=null)
      service_playlist = audioService.getPlaylist();
    else
      service_playlist = null;

    if (service_playlist!=null)
      {
      service_playlist.shuffleMode = mode;
      // When there is no local playlist, the service's playlist is shuffled unconditionally.
      if (service_playlist.shuffleMode== Playlist.ShuffleMode.SHUFFLE && (playlist!=null ? !service_playlist.hasSameOrder(playlist) : true))
        {
        service_playlist.shuffle();
        }
      }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs!=null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor!=null)
        {
        editor.putString(PLAYLIST_MODE_SHUFFLE_KEY, mode.name());
        // commit writes synchronously, so the mode is stored before getShuffleMode reads it back.
        editor.commit();
        }
      }

    if (message!=null && message.length()>0)
      showToast(message);
    }

  /**
   * In SHUFFLE mode the current drawable is tinted with the highlight color; in any other mode the
   * shuffle drawable is reloaded and dimmed.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
    ImageButton shuffle_button = findViewById(R.id.indicator_shuffle);
    if (shuffle_button!=null)
      {
      switch (mode)
        {
        case SHUFFLE:
          shuffle_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          {
          shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle_button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
          }
        }
      }
    }

  /**
   * Sets the repeat mode on the service and on the local playlist, updates the icon and stores the
   * mode name for later runs.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    if (audioService!=null)
      audioService.setRepeatMode(mode);

    if (playlist!=null)
      playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs!=null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor!=null)
        {
        editor.putString(PLAYLIST_MODE_REPEAT_KEY, mode.name());
        editor.commit();
        }
      }

    if (message!=null && message.length()>0)
      showToast(message);
    }

  /**
   * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain repeat icon, and both are
   * highlighted; OFF and any other value show the plain icon dimmed.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
    ImageView itemRepeat = findViewById(R.id.indicator_repeat);
    if (itemRepeat!=null)
      {
      switch (mode)
        {
        case ALL_TRACKS:
          itemRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          itemRepeat.setColorFilter(ThemeUtils.resolveColor(Audio539791.this, R.attr.colorPrimary));  // Tint list
          itemRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          itemRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          itemRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          itemRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          itemRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }

  /**
   * Both buttons go to the same click listener and back or outside touches go to cancel_listener,
   * so callers must handle positive, negative and cancel.
   */
  private void showConfirmDialog(String caption, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
    {
    AlertDialog.Builder builder = new AlertDialog.Builder(Audio539791.this);
    builder.setMessage(caption);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancel_listener);

    builder.create().show();
    }

  private SharedPreferences getPrefs()
    {
    return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

  /**
   * Returns OFF when nothing is stored and null only when preferences can't be obtained; a stored
   * string that is not a RepeatMode name makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode()
    {
    Playlist.RepeatMode repeat_mode;
    SharedPreferences prefs = getPrefs();
    if (prefs!=null)
      {
      String stored_repeat_mode = prefs.getString(PLAYLIST_MODE_REPEAT_KEY, Playlist.RepeatMode.OFF.name());
      repeat_mode = Playlist.RepeatMode.valueOf(stored_repeat_mode);
      }
    else
      repeat_mode = null;

    return repeat_mode;
    }

  /**
   * Returns SEQUENTIAL when nothing is stored and null only when preferences can't be obtained; an
   * unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode()
    {
    Playlist.ShuffleMode shuffle_mode;
    SharedPreferences prefs = getPrefs();
    if (prefs!=null)
      {
      String stored_shuffle_mode = prefs.getString(PLAYLIST_MODE_SHUFFLE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle_mode = Playlist.ShuffleMode.valueOf(stored_shuffle_mode);
      }
    else
      shuffle_mode = null;

    return shuffle_mode;
    }

  /**
   * The stored value wins. Because loadRepeatMode already defaults to OFF, the fallback through
   * playlist, service and OFF is used only when preferences are unavailable.
   */
  private Playlist.RepeatMode getRepeatMode()
    {
    Playlist.RepeatMode repeat_mode = loadRepeatMode();
    if (repeat_mode == null)
      {
      if (playlist!=null)
        repeat_mode = playlist.repeatMode;
      else if (audioService!=null)
        repeat_mode = audioService.getRepeatMode();
      else
        repeat_mode = Playlist.RepeatMode.OFF;
      }

    return repeat_mode;
    }

  /**
   * Same order as getRepeatMode: stored mode, then playlist, service and finally SEQUENTIAL when
   * preferences are unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode()
    {
    Playlist.ShuffleMode shuffle_mode = loadShuffleMode();
    if (shuffle_mode == null)
      {
      if (playlist!=null)
        shuffle_mode = playlist.shuffleMode;
      else if (audioService!=null)
        shuffle_mode = audioService.getShuffleMode();
      else
        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

    return shuffle_mode;
    }

  /**
   * Scrolls to the row saved under listIndex, or to row 0 when none was saved.
   */
  private void restoreListPosition()
    {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs!=null)
      {
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager!=null)
        layoutManager.scrollToPosition(index);
      }
    }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
   * playlist's player state and current index. playerState.name() requires a non-null state.
   */
  private void saveListPosition()
    {
    if (layoutManager!=null)
      {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index==-1)
        index = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs!=null)
        {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor!=null)
          {
          editor.putInt("listIndex", index);

          if (playlist!=null)
            {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

          editor.commit();
          }
        }
      }
    }

  /**
   * Dialog ids for showDialog. Inside this class ProgressDialog used as a value means this id,
   * while new ProgressDialog(...) still refers to android.app.ProgressDialog.
   */
  final static int TrackInfoDialog = 2;
  final static int ProgressDialog = 3;

  /**
   * Mirrors the title text; compared with the no-track string in several places and saved in the
   * instance state.
   */
  private String statusText;

  /**
   * The view reference is looked up again when missing, because onStop and playTrackAt set it to
   * null.
   */
  private void setTrackTitle(String text)
    {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView!=null)
      trackTitleView.setText(text);
    }

  private void setTotalTimeText(String text)
    {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView!=null)
      totalTimeView.setText(text);
    }

  private void setCurrentTimeText(String text)
    {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView!=null)
      currentTimeView.setText(text);
    }

  /**
   * Row to play once both playlist and service are ready; -1 when none.
   */
  private int autoPlayTrack = -1;
  /**
   * Actions that route intents to Audio539791_PlaylistManager; the broadcast names below must
   * match what that service sends and what onStart registers.
   */
  private static final String AudioPlaylistLoadAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.action.LOAD";
  private static final String AudioPlaylistExpandAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.action.EXPAND";

  /**
   * The JSON file the manager loads, saves and expands into.
   */
  private static final String PlaylistFilename = "Audio539791_playlist.json";
  private static final String PlaylistExpandedAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PlaylistSavedAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PlaylistLoadedAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PlaylistNotLoadedAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ErrorAction = "com.miritix.bujubanton.Audio539791.PlaylistManager.broadcast.ERROR";
  private static final String PlaylistStatusExtra = "com.miritix.bujubanton.PlaylistManager.extra.STATUS";

  private LocalBroadcastManager broadcastManager;

  /**
   * Asks for track 0 to be played once a playlist and service both exist; onServiceConnected and
   * refreshPlaylistView clear it when used.
   */
  private boolean autoPlayPending = false;
  /**
   * True when the track resources need asynchronous expansion by the manager; decides asynchronous
   * loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;

  /**
   * Registers an empty playlist carrying this screen's name, modes and owner class as the
   * manager's current playlist, then starts the expansion with the track resource arrays and asks
   * the manager to save afterwards. The answer is PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist()
    {
    Intent expand_intent = new Intent(AudioPlaylistExpandAction, null, getApplicationContext(), Audio539791_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio539791/playlist_1";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    // No tracks are added to the builder, so the registered playlist starts with no items.
    Playlist empty_playlist = builder.build();
    Audio539791_PlaylistManager.setCurrentPlaylist(empty_playlist);

    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539791_track_files);
    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539791_track_titles);
    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539791_track_descriptions);
    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539791_track_types);
    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.FILENAME", PlaylistFilename);
    expand_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand_intent);

    // Wait for PlaylistExpanded broadcast...
    showRefreshAction();
    }

  /**
   * The current playlist is registered with the manager before the save intent is sent, replacing
   * whatever it held.
   */
  private void savePlaylist()
    {
    Intent save_intent = new Intent("com.miritix.bujubanton.Audio539791.PlaylistManager.action.SAVE", null, Audio539791.this, Audio539791_PlaylistManager.class);
    save_intent.putExtra("com.miritix.bujubanton.PlaylistManager.extra.FILENAME", PlaylistFilename);
    Audio539791_PlaylistManager.setCurrentPlaylist(playlist);  // replace the existing one
    startService(save_intent);
    }

  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu applies
   * it and the instance state carries it across recreation.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;

  /**
   * With the menu item present the progress view is installed at once; otherwise the request is
   * deferred through progressWhenReady.
   */
  private void showRefreshAction()
    {
    if (refreshMenuItem!=null)
      {
      refreshMenuItem.setActionView(R.layout.menu_item_progress);
      progressWhenReady = false;
      }
    else
      progressWhenReady = true;
    }

  private void hideRefreshAction()
    {
    if (refreshMenuItem!=null)
      refreshMenuItem.setActionView(null);

    progressWhenReady = false;
    }

  /**
   * Rebuilds the control bar from the service. When the service holds this playlist, the seek bar
   * is enabled, its max set to the duration and the positions and times shown; otherwise
   * everything is reset to 0:00 with the no-track title.
   */
  private void refreshPlaybackUi()
    {
    // Looked up on every call because onStop drops the reference.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar!=null)
      {
      if (audioService !=null && isCurrentPlaylistPlaying())
        {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
          {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the label is missing, empty or shows no-track, so an
          // error message already displayed stays visible.
          if (trackTitleView == null || statusText == null ||statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int current_position = audioService.getCurrentPosition();
          // A position of -1 is shown as 0:00 with progress 0.
          String current_time = (current_position != -1 ? TimeFormatter.format(current_position) : "0:00");

          if (current_position!=-1)
            {
            seekBar.setProgress(current_position);
            setCurrentTimeText(current_time);
            }
          else
            {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            }

          int total_time = audioService.getDuration();
          String total_time_text = (total_time != -1 ? TimeFormatter.format(total_time) : "0:00");
          setTotalTimeText(total_time_text);

          // Let SeekBar serve as the model, just adjust progress periodically.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);  // Update playback progress every second.
          }
        else
          seekBar.setProgress(0);

        // Handle seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
          @Override public void onStartTrackingTouch(SeekBar seekBar) { }
          @Override public void onStopTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            // Only user drags seek the player; the updater's setProgress calls arrive with
            // fromUser false and don't feed back into seekTo.
            if (fromUser)
              {
              if (audioService !=null)
                {
                // When the service holds another playlist, dragging only updates the time text.
                if (isCurrentPlaylistPlaying())
                  audioService.seekTo(progress);
                // Display intermediate time positions in the text view
                setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }
          });

        // audioService is non-null here because the branch condition checked it.
        updatePlayPauseButtons(audioService.isPlaying());
        }
      else
        {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopLabelBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      }
    }

  // Updates the seek bar and the current time once a second while playing
  private Runnable progressUpdater = new Runnable()
    {
    // Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
    // the chain.
    @Override
    public void run()
      {
      if (audioService!=null)
        {
        if (seekBar!=null)
          {
          int position = audioService.getCurrentPosition();
          if (position!=-1)
            {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
            }
          else
            {
            // A -1 position is passed to setProgress, which clamps it to the bar's range, and the
            // text shows 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
            }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    };

  /**
   * Toggled by the blinker; each tick shows the label if this is true and hides it otherwise.
   */
  private boolean showLabelOnNextBlink = false;
  // Toggles the current time label to make it blink.
  private BlinkTimer labelBlinker = new BlinkTimer(new Runnable()
    {
    @Override
    public void run()
      {
      // Nothing happens until currentTimeView has been looked up by setCurrentTimeText.
      if (currentTimeView!=null)
        {
        if (showLabelOnNextBlink)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        showLabelOnNextBlink = !showLabelOnNextBlink;
        }
      }
    });

  /**
   * The blinker is stopped only when the time view is known; the label is then forced visible in
   * case it was hidden mid-blink.
   */
  private void stopLabelBlink()
    {
    if (labelBlinker!=null && currentTimeView!=null)
      {
      labelBlinker.stop();
      // Ensure label is visible
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public final void onItemClick(int position)
    {
    if (position>=0)
      {
      this.playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      }
    }

  /**
   * Marks the row as current, then, when the adapter has an item there and a service exists, hands
   * the playlist to the service and starts a play intent for that index. Without a binding it
   * binds now, and onServiceConnected refreshes the controls; otherwise they are refreshed here.
   */
  private void playTrackAt(int position)
    {
    if (playlist!=null)
      {
      playlist.setCurrentIndex(position);
      }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(position) : null);

    if (item != null && audioService != null)
      {
      audioService.setPlaylist(playlist);
      audioService.trackOffset = 0;
      audioService.setAutoResume(false);

      // Play the track immediately
      Intent play_intent = new Intent(audioService.getPlayAction(), null, Audio539791.this, audioService.getClass());
      play_intent.putExtra("com.miritix.bujubanton.extra.TRACK_INDEX", position);
      startService(play_intent);

      // Forces the next setTrackTitle to look the title view up again.
      trackTitleView = null;

      if (!serviceBound)
        {
        serviceBinding = true;
        bindService(play_intent, playerConnection, BIND_AUTO_CREATE);
        }
      else
        refreshPlaybackUi();
      }
    }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
   * and the item id carries the row position, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    if (playlist!=null && playlist.isValidIndex(position))
      {
      AudioItem item = playlist.getItem(position);
      if (item!=null)
        {
        menu.setHeaderTitle(item.title);

        // Track info is group 5 + 1 = 6, which matches the 5 + 1 case in onContextItemSelected.
        final int TRACK_INFO_OFFSET = 5;

        //  Option 6: Track Info
        menu.add(TRACK_INFO_OFFSET + 1, position, 0, R.string.audio_context_menu_track_info);
        }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      final int RINGTONE_OFFSET = 1;
      final int NOTIFICATION_OFFSET = 2;
      final int ALARM_OFFSET = 3;
      final int SHARE_OFFSET = 4;

      // The ringtone option is also hidden on devices without telephony.
      if (ringtoneMenuEnabled && isPhoneStateAvailable())
        {
        // Option 1: Set as Ringtone
        menu.add(RINGTONE_OFFSET, position, 0, R.string.audio_context_menu_ringtone);
        }

      if (notificationMenuEnabled)
        {
        // Option 2: Set as Notification Sound
        menu.add(NOTIFICATION_OFFSET, position, 0, R.string.audio_context_menu_notification_sound);
        }

      if (alarmMenuEnabled)
        {
        // Option 3: Set as Alarm Sound
        menu.add(ALARM_OFFSET, position, 0, R.string.audio_context_menu_alarm_sound);
        }

      if (shareMenuEnabled)
        {
        // Option 4: Share
        menu.add(SHARE_OFFSET, position, 0, R.string.audio_context_menu_share);
        }
      }
    }

  // Called when an item in the context menu is selected.
  @Override
  public boolean onContextItemSelected(MenuItem item)
    {
    // The item id is the row position set by onCreateItemContextMenu; -1 goes to the base class.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
      {
      case 1:  // Set as Ringtone
        if (ringtoneMenuEnabled)
          {
          // If the app may already write system settings, the chain skips to the storage
          // permission; otherwise it goes through the settings screen and resumes in
          // onActivityResult.
          if (canWriteSettings())
            requestPermissionForStorage(STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
          else
            requestPermissionForWriteSettings(STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
          }
        break;

      case 2:  // Set as Notification Sound
        if (notificationMenuEnabled)
          {
          if (canWriteSettings())
            requestPermissionForStorage(STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
          else
            requestPermissionForWriteSettings(STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
          }
        break;

      case 3:  // Set as Alarm Sound
        if (alarmMenuEnabled)
          {
          if (canWriteSettings())
            requestPermissionForStorage(STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
          else
            requestPermissionForWriteSettings(STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
          }
        break;

      case 4:  // Share
        if (shareMenuEnabled)
          {
          Intent intent = null;
          if (playlist!=null)
            {
            AudioItem share_item = playlist.getItem(position);
            if (share_item!=null)
              {
              String text = describeTrack(share_item);
              // An empty description falls back to listening_to with the theme color's display
              // name.
              if (text == null || text.length()==0)
                text = getString(R.string.listening_to, ThemeColor.getDisplayName(this, themeColor));
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
              }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (intent != null)
            startActivity(intent);
          }
        break;

      // Option 6: Track info
      case 5 + 1:

        if (playlist!=null)
          {
          AudioItem item_info = playlist.getItem(position);
          if (item_info!= null)
            {
            // The item is stored and the progress dialog shown; onPrepareDialog for that dialog
            // starts the actual lookup.
            trackInfoItem = item_info;
            showDialog(ProgressDialog);
            }
          }
        break;

      // Downloads the track and plays it when ready. A PendingIntent to AudioService carries the
      // index, player type, playlist id, manager prefix, title and a nested load intent so the
      // service can reload the playlist. The cache service is called directly when bound, or
      // started with a download intent.
      case 11: // Download, then play
        {
        if (playlist!=null)
          {
          AudioItem output_item = playlist.getItem(position);
          // Only downloadable, non-live items are fetched; anything else is silently ignored.
          if (output_item!=null && output_item.isDownloadable() && !output_item.type.isLiveStream())
            {
            // A fresh request code for each PendingIntent keeps the system from treating two
            // intents that differ only in their extras as one and reusing the old extras.
            int pendingIntentId = UniqueIds.next();

            String uri = output_item.uri;
            String title = output_item.title;

            // Constructs the PendingIntent's Intent
            Intent service_intent = new Intent(AudioServicePlayTrackAction, null, Audio539791.this, AudioService.class);
            service_intent.putExtra("com.miritix.bujubanton.extra.TRACK_INDEX", position);
            service_intent.putExtra("com.miritix.bujubanton.extra.PLAYER_TYPE", 0);
            if (playlist != null)
              {
              service_intent.putExtra("com.miritix.bujubanton.extra.PLAYLIST_ID", playlist.id);
              }
            String package_prefix = Audio539791_PlaylistManager.getPackagePrefix();
            service_intent.putExtra("com.miritix.bujubanton.extra.PLAYLIST_MANAGER_PREFIX", package_prefix);

            // Set title
            if (title != null && !title.isEmpty())
              service_intent.putExtra("com.miritix.bujubanton.extra.TITLE", title);

            // Set PlaylistLoad intent so that Audio Service can load the playlist if needed
            Intent play_pending_load_intent = Audio539791_PlaylistManager.createLoadIntent(this, PlaylistFilename);
            service_intent.putExtra("com.miritix.bujubanton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                                                                                  UniqueIds.next(),
                                                                                                  play_pending_load_intent,
                                                                                                  0));

            PendingIntent pending_intent = PendingIntent.getService(this,
                                                                    pendingIntentId,  // id
                                                                    service_intent,
                                                                    0);

            if (pending_intent!=null)
              {
              if (audioCacheService !=null)
                {
                audioCacheService.downloadItem(uri, false, true, pending_intent);
                }
              else
                {
                Intent cache_intent = new Intent(AudioCacheDownloadAction, null, getApplicationContext(), AudioCacheService.class);
                cache_intent.putExtra("com.miritix.bujubanton.extra.FROM_URI", uri);

                // Start the audio player service when item is ready to play
                cache_intent.putExtra("com.miritix.bujubanton.extra.AUTOPLAY", true);
                cache_intent.putExtra("com.miritix.bujubanton.extra.AUTOPLAY_INTENT", pending_intent);

                startService(cache_intent);
                }

              getEventName();
              getActivityTitleForAnalytics();
              }
            else
              {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13:
        {
        if (playlist!=null && audioCacheService !=null)
          {
          AudioItem content_item = playlist.getItem(position);
          if (content_item!=null)
            {
            audioCacheService.cancelDownload(content_item.uri);
            }
          }
        }
        break;

      // Same download as the play case but with AUTOPLAY false and no PendingIntent, through the
      // bound cache service or a started one.
      case 12:  // Download without playing
        {
        if (playlist!=null)
          {
          AudioItem content_item = playlist.getItem(position);
          if (content_item!=null)
            {
            if (content_item.isDownloadable() && !content_item.type.isLiveStream())
              {
              final String uri = content_item.uri;
              if (audioCacheService !=null)
                {
                audioCacheService.downloadFile(uri);
                }
              else
                {
                Intent download_intent = new Intent(AudioCacheDownloadAction, null, getApplicationContext(), AudioCacheService.class);
                download_intent.putExtra("com.miritix.bujubanton.extra.FROM_URI", uri);
                download_intent.putExtra("com.miritix.bujubanton.extra.AUTOPLAY", false);
                startService(download_intent);
                }
              }
            }
          }
        }
        break;

      // Both groups play the row and record the same analytics names as a row tap.
      case 14:
      case 15:
        {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        }
        break;

      case 16: // Pause
        // Pause is sent only when the service holds this playlist and the row is its current
        // track.
        if (audioService!=null && playlist!=null)
          {
          if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
            {
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            Intent pause_intent = new Intent(audioService.getPauseAction(), null, Audio539791.this, audioService.getClass());
            startService(pause_intent);
            }
          }
        break;
      case 17: // Stop
        // Stop follows the same rule as pause: only the current track of the service's playlist.
        if (audioService!=null && playlist!=null)
          {
          if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
            {
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            Intent stop_intent = new Intent(audioService.getStopAction(), null, Audio539791.this, audioService.getClass());
            startService(stop_intent);
            }
          }
        break;
      // Restarts the row from 0 when it is the one playing, and clears its stored resume position
      // through the cache service under the playlist's key for the row. Rows are redrawn only when
      // the cache service actually cleared it.
      case 18: // Reset position
        if (audioService!=null && playlist!=null)
          {
          boolean restart_playback;
          boolean resume_position_cleared = false;
          if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position))
            restart_playback = true;
          else
            restart_playback = false;

          if (restart_playback)
            {
            audioService.trackOffset = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            }
          if (audioCacheService !=null)
            {
            audioCacheService.setResumePosition(playlist.getItemKey(position), 0);
            resume_position_cleared = true;
            }

          if (resume_position_cleared)
            {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            }
          }
        break;

      // Deletes the cached file, through the bound cache service or a started delete intent.
      case 19: // Delete cached item
        if (playlist!=null)
          {
          AudioItem content_item = playlist.getItem(position);
          if (content_item!=null)
            {
            if (audioCacheService == null)
              {
              Intent delete_intent = new Intent(AudioCacheDeleteAction, null, getApplicationContext(), AudioCacheService.class);
              delete_intent.putExtra("com.miritix.bujubanton.extra.FROM_URI", content_item.uri);
              startService(delete_intent);
              }
            else
              audioCacheService.deleteItem(content_item.uri);
            }
          }
        break;

      default:
        return super.onContextItemSelected(item);
      }

    // Handled groups return true even when a null playlist or service meant nothing was done.
    return true;
    }

  /**
   * A single Toast is reused, so a new message replaces the one showing instead of queueing behind
   * it.
   */
  private void showToast(String message)
    {
    if (message!=null && message.length()>0)
      {
      if (toast==null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast!=null)
        {
        toast.setText(message);
        toast.show();
        }
      }
    }

  /**
   * PHONE_TYPE_NONE, such as on a tablet without a modem, means no ringtone; when the telephony
   * service is missing the device is assumed to have one.
   */
  private boolean isPhoneStateAvailable()
    {
    boolean available;
    // Devices without telephony (such as tablets) can't have a ringtone
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager!=null)
      {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        available = false;
      else
        available = true;
      }
    else
      available = true;

    return available;
    }

  /**
   * Below API 23 the write-settings permission is granted at install, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings()
    {
    boolean can_write_settings;
    // Check for Marshmallow+ Settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
      if (Settings.System.canWrite(this))
        can_write_settings = true;
      else
        can_write_settings = false;
      }
    else
      {
      can_write_settings = true;
      }

    return can_write_settings;
    }

  /**
   * Final step of the set-as-sound chain. It needs mounted external storage, a playlist, a valid
   * row, a non-live item and, for ringtones, telephony; each failure shows its own toast.
   * Otherwise SetRingtoneService is started with the item, asset folder and type, and
   * SetRingtoneReceiver reports the result.
   */
  private void setItemAsSound(int position, int for_type)
    {
    if (isStorageMounted())
      {
      if (playlist!=null)
        {
        AudioItem content_item = null;
        if (playlist.isValidIndex(position))
          content_item = playlist.getItem(position);
        if (content_item!=null)
          {
          if (content_item.type.isLiveStream())
            Toast.makeText(Audio539791.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(for_type)), Toast.LENGTH_LONG).show();
          else
            {
            // A ringtone can't be set on devices without telephony
            if (isPhoneStateAvailable() || for_type != RingtoneManager.TYPE_RINGTONE)
              {
              Intent intent = new Intent(Audio539791.this, SetRingtoneService.class);
              intent.putExtra("com.miritix.bujubanton.SetRingtoneService.AUDIO_ITEM", content_item);
              intent.putExtra("com.miritix.bujubanton.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
              intent.putExtra("com.miritix.bujubanton.SetRingtoneService.RINGTONE_TYPE", for_type);
              startService(intent);
              }
            else
              Toast.makeText(Audio539791.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        else
          Toast.makeText(Audio539791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      else
        Toast.makeText(Audio539791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else
      Toast.makeText(Audio539791.this, getResources().getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(for_type)), Toast.LENGTH_LONG).show();
    }

  private static boolean isStorageMounted()
    {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

  private boolean isCachedFilePresent(String path)
    {
    // False when the cache service is not bound or the path is empty; otherwise checks that the
    // file the cache maps the path to exists. CacheSyncTask calls this from its background thread.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
   * position and consumes any pending autoplay.
   */
  private void refreshPlaylistView()
    {
    // Update the RecyclerView
    if (recyclerView != null)
      {
      if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(Audio539791.this, this, this, playlist, R.layout.audio_list_row_audio539791));
      else
        {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
        }

      restoreListPosition();

      if (playlist!=null && audioService!=null)
        {
        if (autoPlayTrack >= 0)
          {
          boolean serviceOnOtherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

          // Autoplay fires only if the service is stopped, or paused on a different playlist, so
          // active playback is never interrupted; e.g. a service playing another playlist keeps
          // playing, but autoPlayTrack is still reset to -1.
          if (audioService.isStopped() || (audioService.isPaused() && serviceOnOtherPlaylist))
            playTrackAt(autoPlayTrack);

          autoPlayTrack = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending)
          {
          boolean serviceOnOtherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && serviceOnOtherPlaylist))
            playTrackAt(0);

          autoPlayPending = false;
          }
        }
      }
    }

  private int displayRotation = -1;

  /**
   * -1 takes the highlight from the toolbar theme's text color, any other value is used as given.
   * dimColor is derived from the theme and falls back to the highlight. Transport buttons, title
   * and times get the highlight; shuffle and repeat start dim until their update methods re-tint
   * them.
   */
  private void applyToolbarTheme(int highlight_color)
    {
    if (highlight_color== -1)
      {
      int resId = ThemeUtils.resolveResourceId(Audio539791.this, R.attr.toolbar_theme);
      if (resId!=0)
        {
        highlightColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
        }
      }
    else
      {
      highlightColor = highlight_color;
      }

    dimColor = highlightColor;

    int resId = ThemeUtils.resolveResourceId(Audio539791.this, R.attr.toolbar_theme);
    if (resId!=0)
      dimColor = ThemeUtils.getDimColor(ThemeUtils.obtainStyle(this, resId), highlightColor);

    ImageView play_button = findViewById(R.id.play);
    if (play_button!=null)
      play_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

    ImageView pause_button = findViewById(R.id.pause);
    if (pause_button!=null)
      pause_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

    TextView title_view = findViewById(R.id.track_title);
    if (title_view!=null)
      title_view.setTextColor(highlightColor);

    TextView current_time_view = findViewById(R.id.time_current);
    if (current_time_view!=null)
      current_time_view.setTextColor(highlightColor);

    ImageView previous_button = findViewById(R.id.prev);
    if (previous_button!=null)
      previous_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

    ImageView next_button = findViewById(R.id.next);
    if (next_button!=null)
      next_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffle_button = findViewById(R.id.indicator_shuffle);
    if (shuffle_button!=null)
      shuffle_button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

    ImageView repeat_button = findViewById(R.id.indicator_repeat);
    if (repeat_button!=null)
      repeat_button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

    TextView total_time_view = findViewById(R.id.time_total);
    if (total_time_view!=null)
      total_time_view.setTextColor(highlightColor);
    }


  private static boolean enabledByDefault = true;

  final static String AudioServicePlayTrackAction = "com.miritix.bujubanton.audio.action.PLAY";
  final static String AudioServiceStartAction = "com.miritix.bujubanton.audio.action.START";

  final static String AudioCacheDownloadAction = "com.miritix.bujubanton.AudioCache.action.DOWNLOAD";
  final static String AudioCacheDeleteAction = "com.miritix.bujubanton.AudioCache.action.DELETE";

  // For restoring shuffle/repeat mode between app runs
  private final static String PLAYLIST_MODE_SHUFFLE_KEY = "PLAYLIST_MODE";
  private final static String PLAYLIST_MODE_REPEAT_KEY = "REPEAT_MODE";

  private static String getEventName()
    {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
    }

  @Override
  protected boolean isDetailActivity()
    {
    return false;
    }

  @Override
  protected boolean isParentReachable()
    {
    // Whether a parent screen can be reached is answered by the shared static checker.
    return Audio539791.parentChecker.isReachable(Audio539791.this, "material");
    }

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio539791_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics()
    {
    return "Audio";
    }

  @Override
  protected boolean getHandleCustomWindowColor()
    {
    return false;
    }

  @Override
  public String[] getParentClassNamesArray()
    {
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  /**
   * Play hands the playlist to the service and starts its current index (0 without a playlist).
   * Pause and stop only send intents. Previous and next go through the service when it holds this
   * playlist, otherwise they just move the local cursor and redraw. Shuffle toggles; repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
   */
  @Override
  public void onClick(View view)
    {
    if (view!=null)
      {
      int id = view.getId();
      if (id == R.id.play)
        {
        if (audioService!=null)
          {
          audioService.setPlaylist(playlist);
          audioService.trackOffset = 0;
          Intent play_intent = new Intent(audioService.getPlayAction(), null, Audio539791.this, audioService.getClass());
          play_intent.putExtra("com.miritix.bujubanton.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
          play_intent.putExtra("com.miritix.bujubanton.extra.PLAYER_TYPE", 0);
          startService(play_intent);
          getEventName();
          getActivityTitleForAnalytics();
          }
        }
      else if (id == R.id.pause)
        {
        if (audioService!=null)
          startService(new Intent(audioService.getPauseAction(), null, Audio539791.this, audioService.getClass()));
        }
      else if (id == R.id.stop)
        {
        if (audioService!=null)
          startService(new Intent(audioService.getStopAction(), null, Audio539791.this, audioService.getClass()));
        }
      else if (id == R.id.prev)
        {
        // isCurrentPlaylistPlaying being true implies audioService is non-null.
        if (isCurrentPlaylistPlaying())
          startService(new Intent(audioService.getPreviousAction(), null, Audio539791.this, audioService.getClass()));
        else if (playlist!=null)
          {
          playlist.movePrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter!=null)
            adapter.notifyDataSetChanged();
          }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      else if (id == R.id.next)
        {
        if (isCurrentPlaylistPlaying())
          startService(new Intent(audioService.getNextAction(), null, Audio539791.this, audioService.getClass()));
        else if (playlist!=null)
          {
          playlist.moveNext(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter!=null)
            adapter.notifyDataSetChanged();
          }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      else if (id == R.id.indicator_shuffle)
        {
        // The toggle reads the persisted mode, so it agrees with the icon even after a restart.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      else if (id == R.id.indicator_repeat)
        {
        switch (getRepeatMode())
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
        }
      }
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    // The same LocalBroadcastManager instance is used to register the receivers in onStart and to
    // unregister them in onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio539791_activity_title);

    ViewStub musicBar = findViewById(R.id.music_controls);
    if (musicBar!=null)
      {
      // With the inflated id set to View.NO_ID, the inflated controls keep the ids from their own
      // layout, so findViewById for play, pause and the rest works afterwards.
      musicBar.setLayoutResource(R.layout.music_controls);
      musicBar.setInflatedId(View.NO_ID);

      View inflated = musicBar.inflate();
      if (inflated==null)
        musicBar.setVisibility(View.GONE);
      }

    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton!=null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton!=null)
      pauseButton.setOnClickListener(this);

    ImageButton secondary = findViewById(R.id.prev);
    if (secondary!=null)
      secondary.setOnClickListener(this);
    secondary = findViewById(R.id.next);
    if (secondary!=null)
      secondary.setOnClickListener(this);
    secondary = findViewById(R.id.indicator_shuffle);
    if (secondary!=null)
      secondary.setOnClickListener(this);
    secondary = findViewById(R.id.indicator_repeat);
    if (secondary!=null)
      secondary.setOnClickListener(this);

    // Create an adapter and supply the data to be displayed
    recyclerView = findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip relayout of the list itself when items change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Initialize theme color
    if (themeColor == -1)
      themeColor = ThemeColor.getDefault(this);

    boolean trackInfo = false;

    // Restores the dialog, spinner and title state saved by onSaveInstanceState; the keys must
    // match that method.
    if (savedInstanceState != null)
      {
      trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      // A restored pending lookup counts as showing track info, which selects the zero age limit
      // below.
      trackInfoItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
      if (trackInfoItem!=null)
        trackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

    Intent intent = getIntent();
    if (intent!=null)
      {
      // Check if we should be playing a specific track
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);  // track to select, if any

      intent.getBooleanExtra("fromNotification", false);
      }

    // Cleared here, so only an explicit later request or the AutoPlayTrack extra can start
    // playback.
    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is made; its broadcast
    // will deliver the playlist to PlaylistManagerReceiver.
    if (!Audio539791_PlaylistManager.isLoadingOrExpanding(Audio539791.this))
      {
      // Expandable playlists load asynchronously through the manager; others are built from the
      // resource arrays right here and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio539791_track_types, R.array.Audio539791_track_files);

      if (playlistExpandable)
        {
        // Refresh the playlist if it is stale; reload immediately while track info is shown
        needRefreshAction = true;
        loadPlaylistIfStale(!showingTrackInfo && !trackInfo ? PLAYLIST_AGE_LIMIT_MILLIS : 0);
        }
      else
        {
        // Build the playlist synchronously
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio539791/playlist_1";
        builder = builder.addTracks(this, R.array.Audio539791_track_files,
                                    R.array.Audio539791_track_titles,
                                    R.array.Audio539791_track_descriptions,
                                    R.array.Audio539791_track_types);

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        // The builder starts in the persisted shuffle and repeat modes.
        builder.shuffleMode = getShuffleMode();  // [re]start in restored shuffle or repeat mode
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();

        refreshPlaylistView();
        }
      }
    else
      {
      // On a fresh start the flags are recomputed; after recreation they were already restored
      // from the bundle.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539791_track_types, R.array.Audio539791_track_files);

      // An expansion already running shows the spinner, deferred until the menu exists if needed.
      if (Audio539791_PlaylistManager.isExpanding(Audio539791.this))
        showRefreshAction();
      }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(Audio539791.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      displayRotation = display.getRotation();

    // -1 selects the theme's toolbar text color until a swatch arrives in onToolbarSwatchReady.
    applyToolbarTheme(-1);
    }

  /**
   * Removes share when disabled and keeps refresh only when needRefreshAction is set, applying a
   * deferred spinner request; any older refreshMenuItem from a previous menu is dropped.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (!shareActionEnabled)
      menu.removeItem(R.id.share);
    else
      {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if(shareMenuItem!=null)
        {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem!=null)
          {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }

    if (needRefreshAction)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
      }
    else
      {
      refreshMenuItem = null;  // if Activity is recreated, previous refreshMenuItem is no longer valid
      menu.removeItem(R.id.refresh);
      }

    return super.onCreateOptionsMenu(inflater, menu, false);
    }

  /**
   * Checks the submenu entries matching the persisted shuffle and repeat modes each time the menu
   * opens; any unknown repeat mode falls to OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
    {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
      {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
        {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem shuffle_item;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          shuffle_item = subMenu.findItem(R.id.shuffle_mode_off);
        else
          shuffle_item = subMenu.findItem(R.id.shuffle_mode_on);
        if (shuffle_item != null)
          shuffle_item.setChecked(true);
        }
      }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
      {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
        {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode)
          {
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          }
        MenuItem repeatItem = subMenu.findItem(id);
        if (repeatItem != null)
          repeatItem.setChecked(true);
        }
      }

    return super.onPrepareOptionsMenu(menu);
    }

  /**
   * Refresh saves the scroll position and re-expands the playlist; other items jump to the current
   * track, change modes, share or stop. Anything left unhandled goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean handled = false;

    switch (item.getItemId())
      {
      case R.id.refresh:
        {
        // Save list position to restore once the playlist has been expanded
        saveListPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // handled stays false for the shuffle items, so the base class also sees them after the mode
      // is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* Toast message */);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* Toast message */);
        break;
      case R.id.repeat_mode_off:
        // Repeat changes from the menu need a playlist; without one the item falls through to the
        // base class.
        if (playlist!=null)
          {
          setRepeatMode(Playlist.RepeatMode.OFF, null /* Toast message */);
          handled = true;
          }
        break;
      case R.id.repeat_mode_all:
        if (playlist!=null)
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* Toast message */);
          handled = true;
          }
        break;
      case R.id.repeat_mode_single:
        if (playlist!=null)
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* Toast message */);
          handled = true;
          }
        break;
      case R.id.share:
        {
        String text = "";
        // From the service: listening_to with the now-playing title unless it is empty or
        // no-track, plus a shareable URI after a space. Otherwise the local current track is
        // described, and empty text falls back to the theme color's name.
        if (audioService!=null && audioService.isPrepared())
          {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length()>0 && !title.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, title);

          AudioItem item_info = audioService.getCurrentItem();
          if (item_info!=null && item_info.hasShareableUri())
            {
            if(text.length()>0)
              text += " ";

            text += item_info.uri;
            }
          }
        else if (playlist!=null && playlist.getCurrentIndex()!= -1)
          text = describeTrack(playlist.getCurrentItem());

        if (text == null || text.length()==0)
          text = getString(R.string.listening_to, ThemeColor.getDisplayName(this, themeColor));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        }
        break;
      case R.id.stop:
        if (audioService!=null)
          {
          Intent stop_intent = new Intent(audioService.getStopAction(), null, Audio539791.this, audioService.getClass());
          startService(stop_intent);
          }
        handled = true;
        break;
      }

    if (!handled)
      return super.onOptionsItemSelected(item);

    return true;
    }

  /**
   * Refreshes the player type, binds the audio and cache services unless already bound or binding,
   * registers the three receivers (the null checks prevent double registration) and redraws the
   * controls.
   */
  @Override
  public void onStart()
    {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
      {
      serviceBinding = true;

      Intent audio_intent = new Intent(Audio539791.AudioServiceStartAction, null, Audio539791.this, AudioService.class);
      audio_intent.putExtra("com.miritix.bujubanton.extra.PLAYER_TYPE", 0);
      bindService(audio_intent, playerConnection, BIND_AUTO_CREATE);
      }

    // cacheServiceBound turns true only when the connection arrives.
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    // Add a receiver for state-changed broadcasts
    if (audioServiceReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.miritix.bujubanton.broadcast.STATE_CHANGED");
      filter.addAction("com.miritix.bujubanton.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.miritix.bujubanton.broadcast.POSITION_CHANGED");
      filter.addAction("com.miritix.bujubanton.broadcast.TRACK_CHANGED");
      filter.addAction("com.miritix.bujubanton.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver!=null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    // Add a receiver for ringtone changed broadcasts
    if (setRingtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.miritix.bujubanton.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.miritix.bujubanton.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver!=null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

    // Add a receiver for playlist manager broadcasts
    if (playlistManagerReceiver == null)
      {
      IntentFilter filter = new IntentFilter(PlaylistLoadedAction);
      filter.addAction(PlaylistNotLoadedAction);
      filter.addAction(PlaylistSavedAction);
      filter.addAction(PlaylistExpandedAction);
      filter.addAction(ErrorAction);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver!=null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

    refreshPlaybackUi();
    }

  @Override
  public void onStop()
    {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio539791_PlaylistManager.isSavingOrExpanding(Audio539791.this))
      {
      savePlaylist();
      }

    // Cancelling the sync task makes its onPostExecute skip the adapter refresh.
    if (cacheSyncTask != null)
      {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
      }

    if (cacheServiceBound)
      {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      }

    if (serviceBound)
      {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
      }

    if (audioServiceReceiver!=null)
      {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }

    if (setRingtoneReceiver!=null)
      {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
      }

    if (playlistManagerReceiver!=null)
      {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
      }

    // Dropped view references are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;

    // Also clears progressWhenReady, so a spinner is not reapplied to a menu that will be rebuilt.
    hideRefreshAction();  // resets progressWhenReady
    }

  @Override public void onBackPressed()
    {
    super.onBackPressed();
    }

  @Override
  public void onResume()
    {
    super.onResume();
    }

  @Override
  public void onPause()
    {
    super.onPause();
    // The scroll position and playback state are stored each time the activity leaves the
    // foreground.
    saveListPosition();
    retainingInstance = false;
    }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
    }

  @Override protected void onRestoreInstanceState(Bundle state)
    {
    super.onRestoreInstanceState(state);
    }

  /**
   * On connection the cache service is pointed at the shared cache and loads this screen's cache
   * file, then a CacheSyncTask reconciles the cache flags of the playlist's items.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
      {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.setCurrentCache(AUDIO_CACHE);
      audioCacheService.loadCache("Audio539791_cache.dat");

      // A new task is created each time because an AsyncTask can only be executed once.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio539791.this;
      cacheSyncTask.execute();
      }

    @Override
    public final void onServiceDisconnected(ComponentName className)
      {
      cacheServiceBound = false;
      cacheBinding = null;
      }
    };

  private static final String AUDIO_CACHE = "audio_cache.dat";
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private AudioCacheCallback cacheBinding;

  private CacheSyncTask cacheSyncTask;

  /**
   * Created on the thread that builds the activity, so runnables posted from task callbacks run on
   * the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * Cancels any running lookup and drops the service reference before the base class tears down.
   */
  @Override
  public void onDestroy()
    {
    if (trackInfoTask!=null)
      {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
    }

  @Override
  public void onSaveInstanceState(Bundle state)
    {
    super.onSaveInstanceState(state);

    if (trackInfoItem != null)
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    state.putString("LastBad7Html", lastFailedUrl);

    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing, otherwise the previous value
    // is neither read nor written.
    if (showingTrackInfo && trackInfoView != null)
      {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
        {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
    }

  /**
   * The track info dialog inflates a view kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; OK or cancel marks it as no longer shown. The progress dialog is
   * indeterminate and cancelling it cancels the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
    {
    Dialog dialog = null;

    switch(id)
      {
      case TrackInfoDialog:
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio539791.this);

        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        builder.setView(trackInfoView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
          @Override public void onClick(DialogInterface dialog, int which)
            {
            showingTrackInfo = false;
            }
          });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          public void onCancel(DialogInterface dialog)
            {
            showingTrackInfo = false;
            }
          });

        dialog = builder.create();
        } break;
      case ProgressDialog:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          public void onCancel(DialogInterface dialog)
            {
            // With no task running, cancelling only dismisses the dialog; with a task, the task is
            // cancelled and the dialog removed so it is built anew next time.
            if (trackInfoTask!=null)
              {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(ProgressDialog);
              }
            }
          });

        break;
      default:
        dialog = super.onCreateDialog(id);
      }

    return dialog;
    }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);

    switch(id)
      {
      // Fills each section and hides its heading, divider and text when the value is empty; e.g.
      // an empty year hides all three year views while the title always shows, falling back to
      // track_has_no_title.
      case TrackInfoDialog:
        if (showingTrackInfo && trackInfoView != null)
          {
          // Refresh values in the prepared dialog
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView!=null)
            {
            String titleText = (trackInfoTitle != null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            textView.setText(titleText);
            }

          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View sep = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length()>0)
            {
            if (headingView!=null)
              headingView.setVisibility(View.VISIBLE);
            if (sep != null)
              sep.setVisibility(View.VISIBLE);
            if (textView!=null)
              {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (headingView!=null)
              headingView.setVisibility(View.GONE);
            if (sep != null)
              sep.setVisibility(View.GONE);
            if (textView!=null)
              {
              textView.setVisibility(View.GONE);
              }
            }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          sep = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length()>0)
            {
            if (headingView!=null)
              headingView.setVisibility(View.VISIBLE);
            if (sep != null)
              sep.setVisibility(View.VISIBLE);
            if (textView!=null)
              {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (headingView!=null)
              headingView.setVisibility(View.GONE);
            if (sep != null)
              sep.setVisibility(View.GONE);
            if (textView!=null)
              {
              textView.setVisibility(View.GONE);
              }
            }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          sep = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length()>0)
            {
            if (headingView!=null)
              headingView.setVisibility(View.VISIBLE);
            if (sep != null)
              sep.setVisibility(View.VISIBLE);
            if (textView!=null)
              {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (headingView!=null)
              headingView.setVisibility(View.GONE);
            if (sep != null)
              sep.setVisibility(View.GONE);
            if (textView!=null)
              {
              textView.setVisibility(View.GONE);
              }
            }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          sep = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0)
            {
            if (headingView!=null)
              headingView.setVisibility(View.VISIBLE);
            if (sep != null)
              sep.setVisibility(View.VISIBLE);
            if (textView!=null)
              {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (headingView!=null)
              headingView.setVisibility(View.GONE);
            if (sep != null)
              sep.setVisibility(View.GONE);
            if (textView!=null)
              {
              textView.setVisibility(View.GONE);
              }
            }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          sep = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length()>0)
            {
            if (headingView!=null)
              headingView.setVisibility(View.VISIBLE);
            if (sep != null)
              sep.setVisibility(View.VISIBLE);
            if (textView!=null)
              {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
              if(scroller != null)
                {
                // Posted so the saved offset is applied after the dialog has been laid out.
                scroller.post(new Runnable()
                  {
                  public void run()
                    {
                    scroller.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
          else
            {
            if (headingView!=null)
              headingView.setVisibility(View.GONE);
            if (sep != null)
              sep.setVisibility(View.GONE);
            if (textView!=null)
              {
              textView.setVisibility(View.GONE);
              }
            }
          }
        break;
      // Starts the lookup for the chosen item. Live streams fetch remote metadata unless the URL
      // equals the last failed one; assets and local files have their tags read by a background
      // task. A null item only removes the dialog with a toast.
      case ProgressDialog:
        if (trackInfoItem!=null)
          {
          final AudioItem item = trackInfoItem;
          if (item.type.isLiveStream())
            {
            String stream_url = item.uri;
            // Only fetch remote metadata if the URL differs from the last failed one
            if(differsFromLastFailedUrl(stream_url))
              {
              trackInfoItem = item;
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener()
                {
                @Override
                public void onPostExecute(ShoutcastMetadata metadata)
                  {
                  showTrackInfo(item, metadata);
                  }

                @Override
                public void onCancelled()
                  {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(ProgressDialog);
                  }

                @Override
                public void onError(String url, int errorCode)
                  {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  // The error is handed to the stream status listener, and a lookup-failure
                  // message is posted to the main thread.
                  new Audio539791StreamStatusListener(Audio539791.this, item).onError(url, errorCode);
                  handler.post(new Audio539791ShowLookupFailure(Audio539791.this));
                  }
                });
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[] {stream_url});  // returns after it starts a background task, leaving the progress dialog visible
              }
            else
              {
              // Don't create a task. Display the track info without metadata.
              handler.post(new Audio539791ShowItemInfo(this, item));
              }
            break;
            }

          trackInfoItem = item;
          // Shared by the asset and local tasks; onCancelled tells a failed read from a user
          // cancel by whether trackInfoTask is still set.
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
            @Override
            public void onPostExecute(AudioItem audioItemWithMetadata)
              {
              new Audio539791FileInfoListener(Audio539791.this, item).onTrackInfo(new TrackInfo(audioItemWithMetadata));
              }

            @Override
            public void onCancelled()
              {
              if (trackInfoTask != null)  // still set: the tags could not be read (a cancel through the progress dialog clears it)
                handler.post(new Audio539791ShowLookupFailure(Audio539791.this));
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(ProgressDialog);
              }
            };

          if (item.isAsset())
            {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              // Get the asset, relative to the playlist's asset folder
              String from_uri = item.uri;
              // A dialog restored before the playlist is loaded again takes the folder that
              // playlists are built with.
              String from_folder = (playlist != null ? playlist.assetFolder : Playlist.ASSET_FOLDER);
              String path;
              // An asset path is made relative to the folder, e.g. folder "audio" and uri "a.mp3"
              // give "audio/a.mp3"; a null or empty folder leaves the uri unchanged.
              if(from_folder!=null && !"".equals(from_folder))
                path = from_folder + "/" + from_uri;
              else
                path = from_uri;

              // openFd throws IOException when the asset can't be opened, which the catch turns
              // into a toast and clears the pending lookup.
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              }
            catch (IOException e)
              {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler!=null)
                {
                handler.post(new Runnable()
                  {
                  @Override
                  public void run()
                    {
                    removeDialog(ProgressDialog);
                    String message = getString(R.string.error_no_metadata_found, item.uri);
                    Toast.makeText(Audio539791.this, message, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
          else
            {
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
            trackInfoTask = localTask;
            localTask.execute(new String[] {item.uri});  // returns after it starts a background task, leaving the progress dialog visible
            }
          }
        else
          {
          if (handler!=null)
            {
            handler.post(new Runnable()
              {
              @Override
              public void run()
                {
                removeDialog(ProgressDialog);
                String message = getString(R.string.error_no_metadata_found, "(null)");
                Toast.makeText(Audio539791.this, message, Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        break;
      }
    }

  /**
   * A background of -1 is ignored; the text color goes to applyToolbarTheme, where -1 means the
   * theme's own color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
    if (swatchBackgroundColor!= -1)
      {
      toolbarSwatch = swatchBackgroundColor;

      LinearLayout player_bar = findViewById(R.id.music_controls);
      if (player_bar!=null)
        player_bar.setBackgroundColor(toolbarSwatch);
      }

    applyToolbarTheme(swatchTextColor);
    }

  @Override
  public void onDelayedAdLoad()
    {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(Audio539791.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  /**
   * Back from the write-settings screen: if the permission is now granted and a request is
   * pending, the chain continues with the storage permission; otherwise the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    if (requestCode == REQUEST_WRITE_SETTINGS_CODE)
      {
      if (canWriteSettings())
        {
        // Permission granted by system setting; check for pending code
        if (pendingRequestCode!=-1 && pendingTrackIndex!=-1)
          requestPermissionForStorage(pendingRequestCode, pendingTrackIndex);
        }
      else
        {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }
      }

    super.onActivityResult(requestCode, resultCode, data);
    }

  /**
   * Uses the stored pendingTrackIndex for the granted sound type; empty result arrays mean the
   * prompt was cancelled. The pending pair is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
    switch (requestCode)
      {
      case STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE:
        {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        break;
        }
      case STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;
        }
      case STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        break;
        }
      default:
        {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
      }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    }

  /**
   * For expandable playlists, ads are refreshed and the manager's status decides the next step: an
   * EXPANDED status expands again, a SAVED one reloads if older than a day.
   */
  @Override
  protected void onRestart()
    {
    super.onRestart();

    if (playlistExpandable)
      {
      AdManager.refreshAds();

      PlaylistStatus playlist_status = Audio539791_PlaylistManager.getStatus(Audio539791.this);
      if (playlist_status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlist_status == PlaylistStatus.SAVED)
        {
        loadPlaylistIfStale(PLAYLIST_AGE_LIMIT_MILLIS);
        }
      }
    }

  @Override
  protected void onUserLeaveHint()
    {
    }

  // Brings the cache states of the playlist items in line with the cached files and playback state
  final class CacheSyncTask extends AsyncTask
    {
    /**
     * Back reference set before execute; doInBackground reads the activity's playlist and both
     * services from the background thread, and onPostExecute uses it to redraw the rows.
     */
    Audio539791 activity;

    /**
     * Returns whether any cache item was changed. With the audio service present, download flags
     * are reconciled, queued downloads resumed and playing flags matched to the service's current
     * item; without it only the download flags are reconciled.
     */
    @Override
    protected final Object doInBackground(Object[] params)
      {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null)
        {
        // Sampled once per run, so a storage or network change during the loop is not seen.
        boolean storage_readable = DeviceState.isStorageReadable();
        boolean download_allowed = DeviceState.isDownloadAllowed();
        if (activity.audioService != null)
          {
          boolean is_current_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, items are compared with AudioItem.none(), so
          // no row counts as the current item.
          AudioItem current_item = is_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.none();
          int count = activity.playlist.getCount();
          // The loop checks isCancelled on every item, so onStop's cancel stops it early.
          for (int i = 0; i < count && !isCancelled(); i++)
            {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
              {
              String uri = item.uri;
              boolean is_current_item = item.isSame(current_item);
              if (activity.audioCacheService.containsItem(uri))
                {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);
                // An item marked as downloaded whose file is missing, or whose storage can't be
                // read, is marked incomplete.
                if (cache_item.downloaded)
                  {
                  if (!(storage_readable && activity.isCachedFilePresent(cache_item.filePath)))
                    {
                    activity.audioCacheService.setItemComplete(uri, false);
                    changed = true;
                    }
                  }
                else if (cache_item.state == CacheItem.Status.DOWNLOADED)
                  {
                  // An item in the DOWNLOADED state without the downloaded flag is marked complete
                  // when the file exists, otherwise reset to NONE.
                  if (storage_readable && activity.isCachedFilePresent(cache_item.filePath))
                    activity.audioCacheService.setItemComplete(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  changed = true;
                  }
                // Read from the cache item fetched above, so a status set in the steps just before
                // is not reflected here.
                CacheItem.Status state = cache_item.state;
                // Queued items restart their download only when downloads are allowed and the item
                // is downloadable and not a live stream.
                if (download_allowed && state == CacheItem.Status.QUEUED)
                  {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!is_current_playlist || !is_current_item))
                  {
                  // A row still marked playing or streaming that is not the service's current item
                  // is set to STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                  }
                }
              // The current item's status follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and unchanged otherwise.
              if (is_current_playlist && is_current_item)
                {
                if (activity.audioService.isPlaying())
                  {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                  changed = true;
                  }
                else if (activity.audioService.isPaused())
                  {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                  }
                }
              }
            }
          }
        else
          {
          int count = activity.playlist.getCount();
          for (int i = 0; i < count && !isCancelled(); i++)
            {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
              {
              String uri = item.uri;
              if (activity.audioCacheService.containsItem(uri))
                {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);
                if (cache_item.downloaded)
                  {
                  // A downloaded item whose file is readable needs no change and is skipped.
                  if (storage_readable && activity.isCachedFilePresent(cache_item.filePath))
                    continue;
                  activity.audioCacheService.setItemComplete(uri, false);
                  }
                else
                  {
                  // Only items in the DOWNLOADED state without the flag need reconciling here.
                  if (cache_item.state != CacheItem.Status.DOWNLOADED)
                    continue;
                  if (storage_readable && activity.isCachedFilePresent(cache_item.filePath))
                    activity.audioCacheService.setItemComplete(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                changed = true;
                }
              }
            }
          }
        }
      return changed;
      }

    @Override
    protected final void onCancelled()
      {
      }

    @Override
    protected final void onPostExecute(Object result)
      {
      Boolean changed = (Boolean) result;
      // A cancelled task does not touch the activity's views, and rows are redrawn only when
      // something changed.
      if (!isCancelled() && changed && activity.recyclerView != null)
        {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
