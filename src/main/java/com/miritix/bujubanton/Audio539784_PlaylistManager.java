/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in memory and in private SharedPreferences, so other
 * components can poll it through readStatus and its helpers. Results are announced through
 * LocalBroadcastManager. The static currentPlaylist carries a playlist between requests: a load or
 * expand sets it, and expand and save read it. Cancel requests are caught in onStartCommand on the
 * main thread and raise volatile flags that the worker checks after each long step.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

public class Audio539784_PlaylistManager extends IntentService {
    /**
     * Holds the single "STATUS" key written by saveStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.miritix.bujubanton.Audio539784.PlaylistManager";

    private static final String ACTION_LOAD = "com.miritix.bujubanton.Audio539784.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.miritix.bujubanton.Audio539784.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.miritix.bujubanton.Audio539784.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.miritix.bujubanton.Audio539784.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.bujubanton.Audio539784.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.bujubanton.Audio539784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.bujubanton.Audio539784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.bujubanton.Audio539784.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.miritix.bujubanton.Audio539784.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.miritix.bujubanton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.bujubanton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.miritix.bujubanton.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.bujubanton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.bujubanton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio539784_PlaylistManager() {
        super("Audio539784_PlaylistManager");
    }

    /**
     * Volatile because the worker thread replaces these fields while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and can be read through getCurrentPlaylist by
     * code that never binds to the service.
     */
    private static Playlist currentPlaylist;

    /**
     * Only ever set to true, so once a cancel arrives every later request this instance handles
     * reports a cancellation.
     */
    private volatile boolean cancelled;

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                                                                                android.content.ContextWrapper.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio539784_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading is marked cancelled, but one that is saving is left to finish so
        // the file is still written.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
            ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work.
        if ((intent != null) && (Audio539784_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 1000 * 86400 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 86400L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load, whatever it returned, so a cancelled
                // load always reports CANCELLED_LOADING.
                if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (pl != null) {
                    if (pl != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = pl;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // The four array ids default to 0, so callers are expected to supply all of
                    // them for getStringArray to find the arrays.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A missing filename gives
                    // null here and still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (("".equals(filename)) ? false :
                                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        android.content.res.Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before use so a cancel from the
                            // main thread can reach it during addTracks.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] tracktypes = res.getStringArray(tracktypesResourceId);

                                // The expander takes only the id and title, so the rest of the
                                // playlist's metadata is copied across here.
                                playlistExpander.description = pl.description;
                                playlistExpander.author = pl.author;
                                playlistExpander.category = pl.category;
                                playlistExpander.source = pl.source;

                                expandedPlaylist = playlistExpander.addTracks(files, titles,   descriptions,   tracktypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled by onStartCommand or onDestroy while addTracks
                    // or build runs.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before any broadcast receiver
                        // hears of it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers get that first
                        // and then either SAVED or an error.
                        if (saveAfterExpand)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist; the error broadcast then carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh; otherwise it returns null and leaves
     * the reason in status. A new store replaces the field on each call, so a cancel always
     * targets the load now running.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long age = now - playlistStore.timestamp;
                    // With the one-day default, a file stamped two days earlier has an age of
                    // 172,800,000 ms, which is more than 86,400,000, so it is STALE. A timestamp
                    // in the future gives a negative age and is also STALE unless maxAge is 0 or
                    // less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        pl = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (java.io.FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist, or a null or empty filename, skips the store and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean ok = true;
        if ((pl == null) || (filename == null) || ("".equals(filename)))
            ok = false;
        else setStatus(PlaylistStatus.SAVING);

        if (ok) {
            playlistStore = new Playlist.PlaylistStore(pl);
            if (playlistStore == null)
                return;
        }
        if (ok) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is written before the broadcast, so a receiver that calls
                // readStatus sees SAVED.
                broadcastPlaylistSaved(filename);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The in-memory copy is what the broadcasts report; the stored copy is what readStatus returns
     * to other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        android.content.SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                                                                                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes to storage before returning. That blocking is acceptable here
                // because setStatus is called on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, for example NOT_FOUND or
        // CANCELLED_EXPANDING. The filename and playlist id are added only when known.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

}
