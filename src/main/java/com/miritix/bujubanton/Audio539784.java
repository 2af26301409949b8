/*
 * A row tap or its context entry stores the row's item and shows the progress dialog. Preparing
 * that dialog starts a lookup chosen by the kind of item. The listener or runnable that ends the
 * lookup fills the mDialogPlaylistActivity fields and shows the track-info dialog, and preparing
 * that dialog copies the fields into its views. The playlist itself arrives by local broadcasts,
 * which are only received between onStart and onStop. The dialog texts survive recreation through
 * the saved state, but a lookup in progress does not.
 */
package com.miritix.bujubanton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen of the second audio section: it lists the playlist that
 * Audio539784_PlaylistManager loads from its file, or expands from the resource arrays and saves,
 * and shows the track info of a row (a stream's status from its server, a file's metadata) through
 * StreamStatusListener, FileInfoListener, ShowItemInfo and ShowLookupFailure.
 */
public class Audio539784 extends AndromoActivity implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
  {
  /**
   * The same file name is given to both load and expand, so a playlist saved after expanding is
   * the one the next load finds.
   */
  private static final String PlaylistFilename = "Audio539784_playlist.json";
  /**
   * The manager's actions and broadcasts are this prefix plus a suffix; extras use ExtraPrefix
   * plus a name.
   */
  private static final String ManagerPrefix = "com.miritix.bujubanton.Audio539784.PlaylistManager.";
  private static final String ExtraPrefix = "com.miritix.bujubanton.PlaylistManager.extra.";
  /**
   * The name ProgressDialog also matches android.app.ProgressDialog. Where a type is expected, as
   * after new in onCreateDialog, the class is meant; in expressions it is this id.
   */
  final static int TrackInfoDialog = 2;
  final static int ProgressDialog = 3;

  /**
   * Set only for error codes -3 and -1, and compared in onPrepareDialog: a stream whose URL
   * matches gets no remote lookup and shows its item info at once.
   */
  volatile String lastFailedUrl;
  /**
   * True while the track-info dialog is open; OK or cancel clears it, and it is kept across
   * recreation.
   */
  boolean showingTrackInfo;
  /**
   * These six texts are the dialog's contents. They are written by whichever callback ends a
   * lookup, read when the dialog is prepared, and saved and restored under the keys in
   * onSaveInstanceState.
   */
  String mDialogPlaylistActivityTitle;
  String mDialogPlaylistActivityArtist;
  String mDialogPlaylistActivityAlbum;
  String mDialogPlaylistActivityYear;
  String mDialogPlaylistActivityDescription;
  String mDialogPlaylistActivityUrl;

  private Playlist playlist;
  private RecyclerView recyclerView;
  private LocalBroadcastManager broadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private final Handler handler = new Handler();
  /**
   * This is the item whose lookup the next preparation of the progress dialog starts. It is
   * cleared once a lookup ends or is cancelled, so a later preparation does not start it again.
   */
  private AudioItem trackInfoItem;
  /**
   * The running lookup, cancelled when the progress dialog is cancelled or the screen is
   * destroyed.
   */
  private TrackInfoTask trackInfoTask;
  /**
   * Inflated when the track-info dialog is created and reused each time it is prepared; while it
   * is null, preparation skips the fill.
   */
  private View trackInfoView;
  /**
   * Every new result sets 0, so the dialog opens at its top.
   */
  private int trackInfoScrollY;

  /**
   * A loaded or expanded playlist is listed; a missing or stale file is expanded from the arrays.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      // A missing or unusable playlist file leads to expanding the resource arrays, which in turn
      // ends in the EXPANDED broadcast handled by the branch below.
      if ((ManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
        expandPlaylist();
      else if (Audio539784_PlaylistManager.getCurrentPlaylist() != null)
        {
        playlist = Audio539784_PlaylistManager.getCurrentPlaylist();
        // The first broadcast creates the adapter, and later ones only swap its playlist, so the
        // list keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null)
          recyclerView.setAdapter(new PlaylistAdapter(Audio539784.this, Audio539784.this, Audio539784.this, playlist, R.layout.audio_list_row_audio539791));
        else
          ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
      }
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    // super.onCreate has already set the audio_main layout, which is why the recycler can be
    // looked up here.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio539784_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    // The keys must match those written in onSaveInstanceState; a fresh start leaves every field
    // null or false.
    if (savedInstanceState != null)
      {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      mDialogPlaylistActivityTitle = savedInstanceState.getString("TrackInfoTitle");
      mDialogPlaylistActivityArtist = savedInstanceState.getString("TrackInfoArtist");
      mDialogPlaylistActivityAlbum = savedInstanceState.getString("TrackInfoAlbum");
      mDialogPlaylistActivityYear = savedInstanceState.getString("TrackInfoYear");
      mDialogPlaylistActivityDescription = savedInstanceState.getString("TrackInfoDescription");
      mDialogPlaylistActivityUrl = savedInstanceState.getString("TrackInfoUrl");
      }
    AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

  @Override
  public void onStart()
    {
    super.onStart();
    // The receiver is registered on every start and removed on every stop, so broadcasts sent
    // while the screen is stopped are missed and the load check below repeats on each start.
    IntentFilter filter = new IntentFilter(ManagerPrefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(ManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(ManagerPrefix + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistManagerReceiver = new PlaylistManagerReceiver();
    broadcastManager.registerReceiver(playlistManagerReceiver, filter);

    // A load is started only when no playlist is shown and the manager is not already loading or
    // expanding; in that busy case the pending broadcast delivers the playlist.
    if (playlist == null && !Audio539784_PlaylistManager.isLoadingOrExpanding(this))
      startService(Audio539784_PlaylistManager.createLoadIntent(this, PlaylistFilename));
    }

  @Override
  public void onStop()
    {
    super.onStop();
    broadcastManager.unregisterReceiver(playlistManagerReceiver);
    playlistManagerReceiver = null;
    }

  @Override
  public void onDestroy()
    {
    // Cancelling makes the AsyncTask call onCancelled instead of onPostExecute, and true also
    // interrupts its worker thread.
    if (trackInfoTask != null)
      trackInfoTask.cancel(true);
    super.onDestroy();
    }

  private void expandPlaylist()
    {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio539784/playlist_1";
    builder.ownerClassName = getClass().getName();
    // The playlist built from just the name and owner class is made current at once, before the
    // service has expanded anything.
    Audio539784_PlaylistManager.setCurrentPlaylist(builder.build());

    // The four array ids, the file name and SAVE_AFTER_EXPANDING go to the manager, so the
    // expanded playlist is written to PlaylistFilename for the next load.
    Intent intent = new Intent(ManagerPrefix + "action.EXPAND", null, this, Audio539784_PlaylistManager.class);
    intent.putExtra(ExtraPrefix + "FILES_RES_ID", R.array.Audio539784_track_files);
    intent.putExtra(ExtraPrefix + "TITLES_RES_ID", R.array.Audio539784_track_titles);
    intent.putExtra(ExtraPrefix + "DESCRIPTIONS_RES_ID", R.array.Audio539784_track_descriptions);
    intent.putExtra(ExtraPrefix + "TRACK_TYPES_RES_ID", R.array.Audio539784_track_types);
    intent.putExtra(ExtraPrefix + "FILENAME", PlaylistFilename);
    intent.putExtra(ExtraPrefix + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    }

  /**
   * A tap shows the row's track info, as the context menu's only entry does.
   */
  @Override
  public void onItemClick(int position)
    {
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item != null)
      {
      trackInfoItem = item;
      // The lookup is started by onPrepareDialog, which showDialog calls; a null playlist or item
      // does nothing.
      showDialog(ProgressDialog);
      }
    }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item != null)
      {
      menu.setHeaderTitle(item.title);
      // Group 6 marks this screen's entry, and the item id carries the row position, which
      // onContextItemSelected passes back to onItemClick.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
    }

  @Override
  public boolean onContextItemSelected(MenuItem item)
    {
    // Entries of any other group go to the default handling.
    if (item.getGroupId() != 6)
      return super.onContextItemSelected(item);
    onItemClick(item.getItemId());
    return true;
    }

  /**
   * Reached through StreamStatusListener when a stream's status arrives: the title carries the current
   * song and the description the status lines.
   */
  private void showTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
    removeDialog(ProgressDialog);
    trackInfoTask = null;
    trackInfoItem = null;
    String sep = System.getProperty("line.separator");
    // A current song appends two line breaks and the song title to the item title, giving the
    // title, a blank line, then the song. An empty song title leaves the item title alone.
    mDialogPlaylistActivityTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
    mDialogPlaylistActivityArtist = "";
    mDialogPlaylistActivityAlbum = "";
    mDialogPlaylistActivityYear = "";
    // Any non-zero status reads as online and zero as offline. The description is five lines:
    // status, current and unique listeners, peak, maximum, and bitrate.
    mDialogPlaylistActivityDescription = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                         + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                         + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                         + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                         + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
    mDialogPlaylistActivityUrl = item.uri;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(TrackInfoDialog);
    }

  /** Receives a live stream's status, or records the URL whose lookup failed. */
  private static final class StreamStatusListener implements RemoteTrackInfoTask.Listener
    {
    final Audio539784 screen;
    final AudioItem item;

    StreamStatusListener(Audio539784 screen, AudioItem item)
      {
      this.screen = screen;
      this.item = item;
      }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
      {
      screen.showTrackInfo(item, metadata);
      }

    @Override
    public final void onError(String url, int errorCode)
      {
      // Only codes -3 and -1 record the URL. Any other code is ignored and lastFailedUrl keeps
      // its earlier value.
      if ((errorCode == -3) || (errorCode == -1))
        {
        // Remember the URL whose lookup failed.
        screen.lastFailedUrl = url;
        }
      }
    }

  /** Shows the track-info dialog with a file's metadata. */
  private static final class FileInfoListener implements TrackInfoListener
    {
    final Audio539784 screen;
    final AudioItem item;

    FileInfoListener(Audio539784 screen, AudioItem item)
      {
      this.screen = screen;
      this.item = item;
      }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
      {
      // The progress dialog is removed before the track-info dialog is shown with the fields set
      // below.
      screen.removeDialog(ProgressDialog);
      screen.trackInfoTask = null;
      screen.mDialogPlaylistActivityTitle = item.title;
      // A null result still opens the dialog. Artist, album and year are emptied so that no
      // values from an earlier item remain.
      if (trackInfo != null)
        {
        screen.mDialogPlaylistActivityArtist = trackInfo.artist;
        screen.mDialogPlaylistActivityAlbum = trackInfo.album;
        screen.mDialogPlaylistActivityYear = trackInfo.year;
        }
      else
        {
        screen.mDialogPlaylistActivityArtist = "";
        screen.mDialogPlaylistActivityAlbum = "";
        screen.mDialogPlaylistActivityYear = "";
        }
      // The description is always cleared and the URL always comes from the item, whatever the
      // lookup returned.
      screen.mDialogPlaylistActivityDescription = "";
      screen.mDialogPlaylistActivityUrl = item.uri;
      screen.trackInfoScrollY = 0;
      screen.showingTrackInfo = true;
      screen.trackInfoItem = null;
      screen.showDialog(TrackInfoDialog);
      }
    }

  /** Shows the track-info dialog from the item alone, without a lookup. */
  private static final class ShowItemInfo implements Runnable
    {
    final Audio539784 screen;
    final AudioItem item;

    ShowItemInfo(Audio539784 screen, AudioItem item)
      {
      this.screen = screen;
      this.item = item;
      }

    @Override
    public final void run()
      {
      // This opens the same dialog as the track-info callback, but without a lookup result. Only
      // the title and URL come from the item; every other field is emptied.
      screen.removeDialog(ProgressDialog);
      screen.trackInfoTask = null;
      screen.trackInfoItem = null;
      screen.mDialogPlaylistActivityTitle = item.title;
      screen.mDialogPlaylistActivityArtist = "";
      screen.mDialogPlaylistActivityAlbum = "";
      screen.mDialogPlaylistActivityYear = "";
      screen.mDialogPlaylistActivityDescription = "";
      screen.mDialogPlaylistActivityUrl = item.uri;
      screen.trackInfoScrollY = 0;
      screen.showingTrackInfo = true;
      screen.showDialog(TrackInfoDialog);
      }
    }

  /** Closes the progress dialog and tells that the track info could not be had. */
  private static final class ShowLookupFailure implements Runnable
    {
    final Audio539784 screen;

    ShowLookupFailure(Audio539784 screen)
      {
      this.screen = screen;
      }

    @Override
    public final void run()
      {
      // On failure, the progress dialog is closed and a long toast is shown instead of the
      // track-info dialog.
      screen.removeDialog(ProgressDialog);
      android.widget.Toast.makeText(screen, R.string.unable_to_get_track_info,
                                    android.widget.Toast.LENGTH_LONG).show();
      }
    }

  @Override
  protected Dialog onCreateDialog(int id)
    {
    // A managed dialog is created once per id and then reused until removeDialog drops it, so
    // per-item texts are set in onPrepareDialog, not here.
    if (id == TrackInfoDialog)
      {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
        @Override public void onClick(DialogInterface dialog, int which)
          {
          // Both OK and cancel end the showing state, so a recreated screen does not reopen the
          // dialog.
          showingTrackInfo = false;
          }
        });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        @Override public void onCancel(DialogInterface dialog)
          {
          showingTrackInfo = false;
          }
        });
      return builder.create();
      }
    if (id == ProgressDialog)
      {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        @Override public void onCancel(DialogInterface dialog)
          {
          // Cancelling the progress dialog stops the lookup and clears the item. Removing the
          // dialog makes the next showDialog build a fresh one.
          if (trackInfoTask != null)
            trackInfoTask.cancel(true);
          trackInfoTask = null;
          trackInfoItem = null;
          removeDialog(ProgressDialog);
          }
        });
      return progress;
      }
    return super.onCreateDialog(id);
    }

  /**
   * Preparing the progress dialog starts the lookup of trackInfoItem; preparing the track-info
   * dialog fills its sections, hiding the empty ones.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);
    if (id == ProgressDialog && trackInfoItem != null)
      {
      final AudioItem item = trackInfoItem;
      if (item.type.isLiveStream())
        {
        // With no URI or the last failed URL, no lookup runs. The item info is posted rather than
        // shown directly, so it runs after showDialog has finished showing the progress dialog it
        // then removes.
        if (item.uri != null && !item.uri.equals(lastFailedUrl))
          {
          final StreamStatusListener lookup = new StreamStatusListener(this, item);
          // The wrapper both passes the error on, recording the URL for codes -3 and -1, and posts
          // the failure toast. After such a failure, the next tap on the same stream skips the
          // lookup.
          RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener()
            {
            @Override public void onMetadata(ShoutcastMetadata metadata)
              {
              lookup.onMetadata(metadata);
              }

            @Override public void onError(String url, int errorCode)
              {
              lookup.onError(url, errorCode);
              handler.post(new ShowLookupFailure(Audio539784.this));
              }
            });
          trackInfoTask = task;
          task.execute(item.uri);
          }
        else
          handler.post(new ShowItemInfo(this, item));
        }
      else if (item.isAsset())
        {
        AssetTrackInfoTask task = new AssetTrackInfoTask(new FileInfoListener(this, item));
        trackInfoTask = task;
        try
          {
          // The asset path is the playlist's asset folder, a slash and the item URI; for example,
          // folder audio and URI a.mp3 open audio/a.mp3.
          task.execute(getAssets().openFd(playlist.assetFolder + "/" + item.uri));
          }
        catch (IOException e)
          {
          trackInfoTask = null;
          handler.post(new ShowLookupFailure(this));
          }
        }
      else
        {
        // Every item that is neither a live stream nor an asset has its URI looked up by
        // LocalTrackInfoTask.
        LocalTrackInfoTask task = new LocalTrackInfoTask(new FileInfoListener(this, item));
        trackInfoTask = task;
        task.execute(item.uri);
        }
      }
    else if (id == TrackInfoDialog && trackInfoView != null)
      {
      String title = mDialogPlaylistActivityTitle;
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
      showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, mDialogPlaylistActivityArtist);
      showSection(R.id.album_heading, R.id.album_line, R.id.album_text, mDialogPlaylistActivityAlbum);
      showSection(R.id.year_heading, R.id.year_line, R.id.year_text, mDialogPlaylistActivityYear);
      // The Shoutcast section is always hidden here; a stream's status is shown in the description
      // section instead.
      showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
      showSection(R.id.description_heading, R.id.description_line, R.id.description_text, mDialogPlaylistActivityDescription);
      showSection(R.id.url_heading, R.id.url_line, R.id.url_text, mDialogPlaylistActivityUrl);
      final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
      // The scroll is posted so it runs after the new texts are laid out, rather than against the
      // old content size.
      scroller.post(new Runnable()
        {
        @Override public void run()
          {
          scroller.scrollTo(0, trackInfoScrollY);
          }
        });
      }
    }

  private void showSection(int headingId, int lineId, int textId, String text)
    {
    // Null and empty text are treated alike: the heading, line and text all disappear without
    // leaving space.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
    }

  @Override
  public void onSaveInstanceState(Bundle state)
    {
    // trackInfoItem and trackInfoTask are not saved, so a lookup still running when the screen is
    // recreated is not restarted.
    super.onSaveInstanceState(state);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    state.putString("LastBad7Html", lastFailedUrl);
    state.putString("TrackInfoTitle", mDialogPlaylistActivityTitle);
    state.putString("TrackInfoArtist", mDialogPlaylistActivityArtist);
    state.putString("TrackInfoAlbum", mDialogPlaylistActivityAlbum);
    state.putString("TrackInfoYear", mDialogPlaylistActivityYear);
    state.putString("TrackInfoDescription", mDialogPlaylistActivityDescription);
    state.putString("TrackInfoUrl", mDialogPlaylistActivityUrl);
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  @Override
  protected boolean isDetailActivity()
    {
    return false;
    }

  @Override
  protected boolean isParentReachable()
    {
    // False keeps the Up arrow off the toolbar and makes Up presses fall to the default handling.
    return false;
    }

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio539784_activity_title);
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
    // The parent class names come from a resource array, used in order by the Up handling of
    // AndromoActivity.
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }
  }
