/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist with tracks taken from string-array resources, and saving a playlist to a file. Each
 * requested action moves a status value through stages, keeps it in memory and writes it to
 * SharedPreferences, so static helpers can report progress to other components. Results go out as
 * local broadcasts, and a successful load or expand also replaces the static current playlist that
 * other components read. A cancel request is handled when it is delivered rather than when its
 * turn comes in the queue: it sets a volatile flag and marks the active store or expander, and the
 * worker checks these after each step.
 */
package com.miritix.bujubanton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so a load, expand
 * and save never overlap within one instance.
 */
public class Audio539791_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and getPackagePrefix exposes it so
     * receivers can build matching filters; the extra keys use their own fixed strings instead.
     */
    private static final String PACKAGE_PREFIX = "com.miritix.bujubanton.Audio539791.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.bujubanton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.miritix.bujubanton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.bujubanton.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check on load; when the extra is absent the load
     * defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.bujubanton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.bujubanton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on error and not-loaded broadcasts so receivers can tell why nothing
     * came back.
     */
    private static final String EXTRA_STATUS = "com.miritix.bujubanton.PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The preferences file and key store only the name of the latest status, which getStatus turns
     * back into the enum.
     */
    private static final String SHARED_PREFS_NAME = "com.miritix.bujubanton.Audio539791.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    // Current playlist -- static so that it can be shared with other components.
    // Only one playlist can be current at any one time.
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts can only be sent after onCreate
        // has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a file being written is not cut short; a load
        // still pending or running is marked cancelled instead, and the expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public Audio539791_PlaylistManager() {
        super("Audio539791_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started this way accepts the stored playlist however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                packageContext, Audio539791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename produces an error broadcast with no filename extra, because
                // broadcastError adds it only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is still reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the shared playlist so that a call to setCurrentPlaylist
                // from elsewhere cannot swap it partway through the expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0 when absent and is passed to getStringArray
                    // unchecked, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // The save flag is read only for a non-empty filename; a null filename still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the playlist's id and title, and the
                            // metadata copied below keeps description, album, artist, artwork and
                            // owner class on the expanded result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.ownerClassName = playlist.ownerClassName;

                                // The arrays are passed in a fixed order: files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result it built, so a late cancel reports
                    // CANCELLED_EXPANDING and the expanded playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; the broadcast then replaces currentPlaylist
                        // before it is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);
                        }

                        // The save runs right away on the same worker thread, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current at this moment; if nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // A cancel is acted on here because onHandleIntent would only see it after the running
            // job had finished; stopSelf then leads to onDestroy, which cancels whatever is still
            // pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
     * enough; every other path returns null, leaving the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        fileStore = new Playlist.PlaylistStore();
        if (fileStore == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus status;
        try {
            // The age is measured from when loading began. For example, with a timestamp one hour
            // old, age is 3,600,000 ms, below the default 86,400,000, so the playlist is FRESH. A
            // timestamp in the future gives a negative age and is treated as STALE.
            long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            // A cancelled store falls through with status still LOADING, and the caller's cancel
            // check then reports CANCELLED_LOADING.
            if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                long age = now - fileStore.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null; // too old
                }
                playlist = fileStore.toPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                AudioService.onPlaylistLoaded(playlist);
            } else if (fileStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return null;
    }

    /**
     * Validates its inputs, writes through a new store and reports SAVED or ERROR_SAVING with a
     * matching broadcast; both the save action and an expand with saving turned on end here.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing fileStore means a cancel or onDestroy now targets this save store; onDestroy
        // skips it while the status is SAVING.
        fileStore = new Playlist.PlaylistStore(playlist);
        if (fileStore == null) {
            return;
        }

        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The same static field is also replaced by successful load and expand broadcasts, so a reader
     * sees whichever write came last.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio539791_PlaylistManager.currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is set before sending so that receivers calling getCurrentPlaylist in
        // response see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the status left by loadPlaylist, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final String playlistId, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must cope with
        // either extra being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The in-memory copy feeds broadcast extras and the check in onDestroy, and the persisted copy
     * serves the static queries made from other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name must match an enum
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they reflect only the last stage reached, not
     * whether the worker thread is still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets receivers build the broadcast action names, which all begin with this prefix.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
}
