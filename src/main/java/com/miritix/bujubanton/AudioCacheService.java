/*
 * Keeps a per-file AudioCacheMap of downloaded audio items and drives background helper services
 * (a downloader, saver, loader and updater) through start intents and local broadcasts. Requests
 * arrive through onStartCommand or direct calls on a bound instance, and go to downloadItem,
 * deleteItem, saveFile or loadCache, which start a helper and record the file or URI in flight.
 * Each helper answers with local broadcasts to one of four inner receivers registered in onCreate;
 * these update item status, pendingDownloads and activeDownloads, drop the foreground notification
 * after the last download, and rebroadcast results under this service's own actions. A static
 * registry of maps keyed by cache file name links the current map with saves and loads, and
 * lastChangeTime against lastSaveTime decides whether saveIfChanged writes anything.
 */
package com.miritix.bujubanton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started and bound clients: started clients send one of the ACTION_ constants, bound
 * clients call the public methods directly on this instance through the binder.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Android creates services itself, so a public no-argument constructor is required; all setup
     * happens in onCreate instead.
     */
    public AudioCacheService() {}



    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Service and notification management
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned for each bind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init local broadcast manager and notification manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; the id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, or download notifications would not be
        // shown there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download progress is kept quiet: low importance, hidden on the lock screen, with no
            // badge, lights or vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so a new one is made here only when the
        // field is null or holds the AudioCacheMap.empty instance.
        if (cache == null || cache == AudioCacheMap.empty)
            cache = new AudioCacheMap(defaultCacheSize(), evictionCallback);

        // Attaching statusBroadcaster here is what makes every item status change stamp
        // lastChangeTime and go out as a STATUS_CHANGE broadcast.
        cache.statusCallback = statusBroadcaster;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and clears the field, so the pair stays balanced.
        if (downloaderReceiver == null) {
            // Listens for the five downloader results; CATEGORY_DEFAULT is added because every
            // category an intent carries must also be in the filter for it to match.
            IntentFilter filter = new IntentFilter(
                    "com.miritix.bujubanton.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.bujubanton.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.bujubanton.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.bujubanton.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.bujubanton.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miritix.bujubanton.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.bujubanton.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.bujubanton.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null)  {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save in flight lets the first saveCache call pass its duplicate
                // check, and stops the saver receiver from matching a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miritix.bujubanton.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.bujubanton.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.bujubanton.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.bujubanton.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so loadCache's duplicate check and the loader receiver's
                // matching start from no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miritix.bujubanton.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.bujubanton.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.bujubanton.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request is dispatched by its action string; an action matching none of the
        // branches does nothing but still returns the start mode.
        final String action = intent.getAction();
        // ACTION_START has no branch work; starting the service is enough to run onCreate and
        // register the receivers.
        if (action.equals(ACTION_START) == true) {
            // Nothing to do at the moment
        }
        else if (action.equals(ACTION_SAVE_CACHE) == true) {
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentAudioFile; when both are empty the
            // name stays empty and saveCache returns without starting the saver.
            if ((saveFileName == null || saveFileName.length() == 0) && currentAudioFile != null &&
                    currentAudioFile.length() > 0)
                saveFileName = currentAudioFile;

            // Without ONLY_IF_CHANGED the save always runs; with it, a change stamped at 1000
            // against a confirmed save at 1000 skips the save, while a change at 1200 does not.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || hasUnsavedChanges())
                saveFile(saveFileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE) == true) {
            // Load uses the same fallback to currentAudioFile; an empty result makes loadCache
            // return at once.
            String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((loadFileName == null || loadFileName.length() == 0) && currentAudioFile != null &&
                    currentAudioFile.length() > 0))
                loadFileName = currentAudioFile;
            loadCache(loadFileName);
        }
        else if (action.equals(ACTION_SET_ITEM) == true) {
            // Nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD) == true) {
            // The download extras are passed through as they are: overwrite and autoplay default
            // to false and the autoplay PendingIntent may be null.
            final String dlUrl = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadItem(dlUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE) == true) {
            // The URI doubles as the item key in the map, so it is passed straight to deleteItem.
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it to redeliver a start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper result can change state while the service
        // is shutting down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cache is cleared, since saveCache returns without work on
        // a null map.
        saveIfChanged();

        // A map registered in the static caches registry can outlive this instance, so both
        // callbacks are cleared to stop it calling back into a destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.evictionCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Registry of maps by cache file name, shared by every instance and by callers of the public
     * static findCache and registerCache; it is created lazily as a ConcurrentHashMap, which
     * rejects null keys and values, so registerCache screens both.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * The preferences file holds one boolean per cache file; the key is NOT_FOUND_PREFIX plus the
     * file name, so "a.cache" is flagged under "notfound_a.cache".
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Handles the updater's results for downloads that finished while tagged with a cache file
     * other than the current one; FileDownloaderReceiver forwards those downloads to
     * AudioCacheUpdater and its answers arrive here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.bujubanton.AudioCacheUpdater.broadcast.SAVED".equals(action) == true) {
                // The updater has stored the downloaded item in its cache
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Results without a key cannot be matched to a download and are dropped.
                if (fromUri == null || fromUri.length() == 0)
                    return;
                final String toPath = intent.getStringExtra(EXTRA_PATH);

                // The autoplay PendingIntent travelled with the download and updater intents; a
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true) {
                    PendingIntent autoplayIntent =
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); }
                        catch (PendingIntent.CanceledException cancelled) {}  // Ok
                    }
                }

                // Only a download still tracked in pendingDownloads lowers activeDownloads; an
                // untracked one is just rebroadcast, so the counter is not lowered twice for the
                // same URI.
                final boolean pending = isPendingDownload(fromUri);
                if (pending == true) {
                    // pendingDownloads is set back to null when it empties, which
                    // addPendingDownload and isPendingDownload both allow for.
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty() == true)
                        pendingDownloads = null;

                    // Broadcast file downloaded message
                    broadcastDownloaded(fromUri, toPath);

                    // With two downloads running the counter goes 2 to 1 and the notification
                    // stays; the next end takes it to 0, triggers the save and removes the
                    // notification.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Make sure there are no anomalies in the events
                        activeDownloads = 0;

                        saveIfChanged();

                        // Passing true also removes the notification that startForeground raised.
                        stopForeground(true);
                    }
                }
                else
                    // Broadcast file downloaded message
                    broadcastDownloaded(fromUri, toPath);
            }
            else if ("com.miritix.bujubanton.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true) {
                // A cancelled update gets the same bookkeeping as a saved one but sends no
                // broadcast of its own.
                final String cancelFileName = intent.getStringExtra(EXTRA_KEY);
                if (cancelFileName == null || cancelFileName.length() == 0)
                    return;

                final boolean pending = isPendingDownload(cancelFileName);
                if (pending == true) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cancelFileName);
                        if (pendingDownloads.isEmpty() == true)
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Make sure there are no anomalies in the events
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.miritix.bujubanton.AudioCacheUpdater.broadcast.ERROR".equals(action) == true) {
                // A failed update is only removed from tracking; no error broadcast is sent from
                // here.
                final String errorFileName = intent.getStringExtra(EXTRA_KEY);
                if (errorFileName == null || errorFileName.length() == 0)
                    return;

                final boolean pending = isPendingDownload(errorFileName);
                if (pending == true) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(errorFileName);
                        if (pendingDownloads.isEmpty() == true)
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Make sure there are no anomalies in the events
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Writes the current map under currentAudioFile; when no file is current the name is empty and
     * saveCache returns.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges() == true) {
            saveCache(currentAudioFile, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so there are no unsaved changes until the first status change or
        // load. lastSaveTime moves only when the saver confirms the file it was asked to save, and
        // then to the time of that request, so changes made while the save ran stay unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set by the status callback, by finished loads and by setResumePosition.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime only when the saver confirms the file saveCache asked for.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save request is sent, so the confirmation records the time of the request
     * rather than of its arrival.
     */
    private long savingTime;

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Extras
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    static final String ACTION_START =
            "com.miritix.bujubanton.AudioCache.action.START";
    /**
     * ACTION_ values are the start actions onStartCommand recognises.
     */
    static final String ACTION_SAVE_CACHE =
            "com.miritix.bujubanton.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE =
            "com.miritix.bujubanton.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM =
            "com.miritix.bujubanton.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD =
            "com.miritix.bujubanton.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE =
            "com.miritix.bujubanton.AudioCache.action.DELETE";

    /**
     * Carries the cache file name in save and load requests and in the saver's and loader's
     * results, where it is compared with savingFileName, loadingFileName or currentAudioFile.
     */
    static final String EXTRA_FILENAME =
            "com.miritix.bujubanton.extra.FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED =
            "com.miritix.bujubanton.extra.ONLY_IF_CHANGED";
    /**
     * Set on loader requests from mergeAndDeleteCache; the loader receiver checks it on each
     * result to pick the merge handling over a plain load.
     */
    static final String EXTRA_MERGE_AND_DELETE =
            "com.miritix.bujubanton.extra.MERGE_AND_DELETE";

    /**
     * The source URI, which is also the item key in the map.
     */
    static final String EXTRA_FROM_URI =
            "com.miritix.bujubanton.extra.FROM_URI";
    static final String EXTRA_TO_PATH =
            "com.miritix.bujubanton.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER =
            "com.miritix.bujubanton.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE =
            "com.miritix.bujubanton.extra.OVERWRITE";
    /**
     * Carries a list of MIME types the download must not have; downloadItem puts only "text/html"
     * in it.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.miritix.bujubanton.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Progress and total are read as longs defaulting to 0 and cast to int for the notification
     * progress bar.
     */
    static final String EXTRA_PROGRESS_BYTES =
            "com.miritix.bujubanton.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES =
            "com.miritix.bujubanton.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE =
            "com.miritix.bujubanton.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS =
            "com.miritix.bujubanton.extra.STATUS";
    /**
     * Holds the item name in status broadcasts, but the error text itself in
     * broadcastErrorMessage(String).
     */
    static final String EXTRA_FILE =
            "com.miritix.bujubanton.extra.FILE";

    /**
     * KEY and PATH are what the updater receives and echoes back in its results.
     */
    static final String EXTRA_KEY =
            "com.miritix.bujubanton.extra.KEY";
    static final String EXTRA_PATH =
            "com.miritix.bujubanton.extra.PATH";
    static final String EXTRA_AUTOPLAY =
            "com.miritix.bujubanton.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.miritix.bujubanton.extra.AUTOPLAY_INTENT";
    /**
     * Tags a download with the cache file current when it started, so results can be told apart
     * after the current file changes.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.miritix.bujubanton.extra.AUDIO_CACHE_FILENAME";
    /**
     * Put on download and cancel requests with the time they were sent.
     */
    static final String EXTRA_TIMESTAMP =
            "com.miritix.bujubanton.extra.TIMESTAMP";

    /**
     * BROADCAST_ values are the actions this service sends to its own local listeners.
     */
    static final String BROADCAST_DOWNLOADED =
            "com.miritix.bujubanton.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED =
            "com.miritix.bujubanton.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ALREADY_IN_CACHE =
            "com.miritix.bujubanton.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_ERROR =
            "com.miritix.bujubanton.AudioCache.broadcast.ERROR";
    static final String BROADCAST_SAVED =
            "com.miritix.bujubanton.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED =
            "com.miritix.bujubanton.AudioCache.broadcast.LOADED";
    static final String BROADCAST_CANCELLED =
            "com.miritix.bujubanton.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DOWNLOADING =
            "com.miritix.bujubanton.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_STATUS_CHANGE =
            "com.miritix.bujubanton.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Receives each status change after it has been broadcast, when set.
     */
    private AudioCacheCallback.StatusCallback statusListener;

    /**
     * Each receiver field is null while that receiver is not registered.
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Saver results count only when their file name equals savingFileName; a result for an earlier
     * save that a later request replaced is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.bujubanton.AudioCacheSaver.broadcast.SAVED".equals(action) == true) {
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFileName != null && saveFileName.equals(savingFileName) == true) {
                    // A save requested at 5000 and confirmed later sets lastSaveTime to 5000, so a
                    // change stamped at 5200 still counts as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(saveFileName);

                    savingFileName = "";

                    // Run the queued load request
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.miritix.bujubanton.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true) {
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFileName != null && saveFileName.equals(savingFileName) == true) {
                    // Broadcast save cancelled message
                    broadcastCancelled(saveFileName);

                    savingFileName = "";

                    // Run the queued load request
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.miritix.bujubanton.AudioCacheSaver.broadcast.ERROR".equals(action) == true) {
                final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFileName != null && saveFileName.equals(savingFileName) == true) {
                    // Broadcast save error message
                    broadcastError();

                    savingFileName = "";

                    // Run the queued load request
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results for both plain loads and the merge requests sent by
     * mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.bujubanton.AudioCacheLoader.broadcast.LOADED".equals(action) == true) {
                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loadFileName == null || loadFileName.length() == 0)
                    return;

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == true) {
                    // Merging a file into itself is skipped when the loaded file is the current
                    // one.
                    if (loadFileName.length() > 0 && loadFileName.equals(currentAudioFile) == false) {
                        // The loaded map is looked up in the registry by the loaded file name;
                        // with no entry, nothing is merged or broadcast.
                        AudioCacheMap loadedCache = findCache(loadFileName);
                        if (loadedCache != null) {
                            loadedCache.evictionCallback = evictionCallback;
                            loadedCache.statusCallback = statusBroadcaster;
                            // Merges the current map into the loaded one unless they are the same
                            // object, and the loaded map then becomes current under
                            // currentAudioFile.
                            if (loadedCache != cache && cache != null)
                                loadedCache.mergeFrom(cache);

                            cache = loadedCache;

                            // Add the current cache state now
                            AudioCacheService.registerCache(AudioCacheService.this.currentAudioFile,
                                    AudioCacheService.this.cache);

                            // Delete file
                            File deletableFile = getFileStreamPath(loadFileName);
                            final String deletePath = deletableFile.getAbsolutePath();
                            if (deletableFile.exists() == true) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                }).execute(deletePath);
                            }
                            // Flagging the file stops later mergeAndDeleteCache calls from
                            // requesting it again.
                            setNotFound(AudioCacheService.this, loadFileName);

                            // The merged map is no longer listed under its old file name.
                            if (loadFileName.length() > 0 && caches != null)
                                caches.remove(loadFileName);

                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast file loaded message
                            broadcastLoaded(loadFileName);
                        }
                    }
                    // Merge requests never set loadingFileName, so their results return here
                    // without touching it.
                    return;
                }

                // A plain load is applied only if its file is still the current one. switchCache
                // finds the registered map and merges the current map into it before switching.
                // Either way the load has ended.
                if (loadFileName.equals(currentAudioFile) == true) {
                    switchCache(loadFileName, true);
                    if (loadFileName.equals(queuedLoadFileName) == true)
                        queuedLoadFileName = "";

                    // The load itself counts as a change, so the merged state is written by the
                    // next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast file loaded message
                    broadcastLoaded(loadFileName);

                    loadingFileName = "";
                }
                else if (loadFileName.equals(loadingFileName) == true)
                    loadingFileName = "";
            }
            else if ("com.miritix.bujubanton.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true) {
                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);

                // A cancel counts only for the load still in flight; one replaced by a later
                // loadCache call is ignored.
                if (loadFileName != null && loadFileName.equals(loadingFileName) == true) {
                    // Broadcast load cancelled message
                    broadcastCancelled(loadFileName);

                    loadingFileName = "";
                }
            }
            else if ("com.miritix.bujubanton.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true) {
                // For a merge request a missing file is flagged so it is not requested again; for
                // a plain load it becomes an error broadcast.
                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == true) {
                    setNotFound(AudioCacheService.this, loadFileName);
                    return;
                }

                if (loadFileName != null && loadFileName.equals(loadingFileName) == true) {
                    // Broadcast load error message
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.miritix.bujubanton.AudioCacheLoader.broadcast.ERROR".equals(action) == true) {
                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);

                // A failed merge is dropped without flagging the file, so a later
                // mergeAndDeleteCache can request it again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == true)
                    return;

                if (loadFileName != null && loadFileName.equals(loadingFileName) == true) {
                    // Broadcast load error message
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Maps the downloader's results onto the current map; a result tagged with another cache file
     * still changes the current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fromFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compares the tag set in downloadItem with the file current now; a null tag never
            // matches.
            final boolean isCurrentCache = fromFileName != null && fromFileName.equals(currentAudioFile);

            if ("com.miritix.bujubanton.FileDownloader.broadcast.DOWNLOADING".equals(action) == true) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Only track the download if it belongs to the current cache or a known item
                if (isCurrentCache == false && cache.containsItem(fromUri) == false)
                    return;

                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromUri);

                // Broadcast file downloading message
                broadcastDownloading(fromUri, toPath);
            }

            if ("com.miritix.bujubanton.FileDownloader.broadcast.DOWNLOADED".equals(action) == true) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Only store the result if the download is for the current file
                if (isCurrentCache == true || cache.containsItem(fromUri) == true) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemComplete(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException cancelled) {}  // Ok
                        }
                    }

                    // Downloads for the current cache count as pending even when untracked, so
                    // each one lowers activeDownloads.
                    final boolean pending = isCurrentCache || isPendingDownload(fromUri);

                    // The URI is removed from tracking here whether or not it counted as pending.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty() == true)
                            pendingDownloads = null;
                    }

                    // Broadcast file downloaded message
                    broadcastDownloaded(fromUri, toPath);

                    if (pending == true) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // Make sure there are no anomalies in the events
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Call the updater service to write to the cache in the background
                if (isCurrentCache == false) {
                    final String toPath =
                            intent.getStringExtra(EXTRA_TO_PATH);

                    if (fromFileName != null && fromFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent fwIntent = new Intent(
                            "com.miritix.bujubanton.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            fwIntent.putExtras(intent.getExtras());
                        fwIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fromFileName);
                        fwIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                        fwIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                        // ContextCompat uses startForegroundService from API 26 on and plain
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, fwIntent);
                    }
                }
            }
            else if ("com.miritix.bujubanton.FileDownloader.broadcast.PROGRESS".equals(action) == true) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Only update the progress if the download is for the current file
                if (isCurrentCache == false && cache.containsItem(fromUri) == false)
                    return;

                // A total of 0 gives setProgress(0, 0, false), which shows no progress bar.
                final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                if (fileName == null)
                    fileName = "";
                else {
                    // Only the last path segment is shown: "/music/x/track.mp3" becomes
                    // "track.mp3"; a backslash is tried when there is no slash, and a name with
                    // neither stays whole.
                    int pos = fileName.lastIndexOf('/');
                    if (pos < 0)
                        pos = fileName.lastIndexOf('\\');
                    if (pos >= 0)
                        fileName = fileName.substring(pos + 1);
                }

                final Notification notification =
                    getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int) total, (int) progress, false)
                    .build();
                // Reusing the foreground notification id updates that notification in place
                // instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.miritix.bujubanton.FileDownloader.broadcast.CANCELLED".equals(action) == true) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Only cancel the download if the download is for the current file
                if (isCurrentCache == true || cache.containsItem(fromUri) == true) {
                    // The item is marked cancelled even when it is not tracked; only the tracked
                    // or current-cache case lowers the counter.
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    final boolean pending = isCurrentCache || isPendingDownload(fromUri);

                    if (pending == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            // Make sure there are no anomalies in the events
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.miritix.bujubanton.FileDownloader.broadcast.ERROR".equals(action) == true) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0)
                    return;

                // Only store the result if the download is for the current file
                if (isCurrentCache == true || cache.containsItem(fromUri) == true) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    // The downloader's own message is preferred; without one a bare error
                    // broadcast is sent.
                    final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0)
                        broadcastErrorMessage(error);
                    else
                        broadcastError();

                    final boolean pending = isCurrentCache || isPendingDownload(fromUri);

                    if (pending == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            // Make sure there are no anomalies in the events
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Utility functions
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    static int defaultCacheSize() {
        // Capacity given to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Must run before switchCache replaces cache and currentAudioFile, so the outgoing map is
     * registered and saved under its own name.
     */
    private void registerAndSaveCurrent() {
        registerCache(currentAudioFile, cache);

        // Launch save request in the background
        saveFile(currentAudioFile);
    }

    /**
     * Saves the current map under any given name, not only currentAudioFile.
     */
    private void saveFile(String saveFileName) {
        saveCache(saveFileName, cache);
    }

    /**
     * Returns without work for an empty name or a null map; a request for a different file
     * replaces savingFileName, so only the newest save's result is matched.
     */
    private void saveCache(String saveCacheFileName, AudioCacheMap saveCache) {
        if (saveCacheFileName == null || saveCacheFileName.length() == 0 ||
                saveCache == null)
            return;

        // Don't concurrently call this
        if (saveCacheFileName.equals(savingFileName) == true) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Add the cache state for the save
        AudioCacheService.registerCache(saveCacheFileName, saveCache);

        intent.putExtra(EXTRA_FILENAME, saveCacheFileName);
        savingFileName = saveCacheFileName;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for one file; a second request for the same name is dropped while it is in
     * flight, and a request for another name replaces loadingFileName.
     */
    final void loadCache(String loadCacheFileName) {
        if (loadCacheFileName == null || loadCacheFileName.length() == 0)
            return;

        // Skip the request if this file is already being loaded
        if (loadCacheFileName.equals(loadingFileName) == true) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, loadCacheFileName);
        loadingFileName = loadCacheFileName;
        startService(intent);

        // A queued load for this same file has now been started, so the queue is cleared.
        if (loadCacheFileName.equals(queuedLoadFileName) == true)
            queuedLoadFileName = "";
    }

    /**
     * If the file has no registered map, a map is registered under its name and stays current
     * while the loader runs: the current map when saveCurrent is true, else an empty one. A
     * registered map instead receives the current map's items when saveCurrent is true.
     * currentAudioFile is updated last in both cases.
     */
    private void switchCache(String newCacheFileName, boolean saveCurrent) {
        AudioCacheMap newCache = findCache(newCacheFileName);
        if (newCache == null) {
            // Have to load this cache
            if (saveCurrent == false || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), evictionCallback);
                cache.statusCallback = statusBroadcaster;
            }
            registerCache(newCacheFileName, cache);
            // When LOADED arrives for this file, the loader receiver calls switchCache again,
            // which now finds a registered map and merges the current one into it unless they are
            // the same object.
            loadCache(newCacheFileName);
        }
        else {
            newCache.evictionCallback = evictionCallback;
            newCache.statusCallback = statusBroadcaster;
            if (saveCurrent == true && cache != null && newCache != cache)
                newCache.mergeFrom(cache);

            cache = newCache;
        }
        currentAudioFile = newCacheFileName;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap findCache(String findCacheFileName) {
        if (findCacheFileName != null && findCacheFileName.length() > 0)
            return caches == null ? null : caches.get(findCacheFileName);
        return null;
    }

    /**
     * A null map removes the entry instead of storing it; a null or empty name is ignored.
     */
    public static void registerCache(String registerCacheFileName, AudioCacheMap registerCache) {
        if (registerCacheFileName != null && registerCacheFileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (registerCache != null)
                    caches.put(registerCacheFileName, registerCache);
                else
                    caches.remove(registerCacheFileName);
            }
        }
    }

    /**
     * An empty string means no cache file is current; saves and loads that fall back to it do
     * nothing.
     */
    private String currentAudioFile = "";
    private String queuedLoadFileName = "";

    /**
     * apply() writes the flag in the background; empty keys are never stored.
     */
    private static void setNotFound(Context context, String key) {
        if (key == null || key.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putBoolean(NOT_FOUND_PREFIX + key, true);

        editor.apply();
    }

    /**
     * Returns false for empty keys and for files never flagged.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key == null || key.length() == 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        return prefs == null ? false : prefs.getBoolean(NOT_FOUND_PREFIX + key, false);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Download notifications
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so text set by one build stays until changed; downloadItem clears it
     * and the progress handler sets it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by downloadItem that have not reported an end; it is clamped to
     * 0 when events arrive unevenly.
     */
    private int activeDownloads;

    // Downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;

    /**
     * Each call counts one more download; calling startForeground again with the same id replaces
     * the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is created lazily on the "audio_cache" channel as an ongoing notification that
     * alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // File downloading
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private String savingFileName;
    /**
     * savingFileName and loadingFileName hold the file of the save or load in flight, or an empty
     * string when none is.
     */
    private String loadingFileName;

    /**
     * Shortcut that downloads without overwriting, without autoplay and with no autoplay intent.
     */
    public boolean downloadFile(String uri) {
        return downloadItem(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or the
     * download was started; false with no map, an empty URI or unwritable storage.
     */
    public boolean downloadItem(final String fromUri, final boolean overwrite,
                                final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri) == true)
            return true;

        if (cache == null)
            return false;
        if (fromUri != null && fromUri.length() > 0) {
            final String key = fromUri;
            // Reuse an already downloaded file unless overwriting
            if (overwrite == false) {
                // An item marked downloaded is reused only if its file still exists; it is set
                // READY and announced without a notification or counter change.
                if (cache.isDownloaded(key) == true) {
                    String alreadyFile = cache.getItemPath(key);
                    if (new File(alreadyFile).exists() == true) {
                        cache.setItemStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, alreadyFile);

                        return true;
                    }
                }
            }

            if (StorageState.isWritable() == false)
                return false;

            // Setting QUEUED goes through the status callback, stamping lastChangeTime; the folder
            // is created and the item path assigned before the path is put into the request.
            cache.setItemStatus(key, CacheItem.Status.QUEUED);
            new File(cache.getDirectoryPath()).mkdirs();
            cache.setItemPath(key, cache.createItemPath(key));
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, key);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(key));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current cache file for the downloader receiver to compare
            // later.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentAudioFile);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            if (autoplayIntent != null)
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Reject HTML responses
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            // Every download that starts raises the foreground notification and increments
            // activeDownloads. Only the downloader's DOWNLOADED, CANCELLED and ERROR broadcasts, or
            // the updater's, bring the counter back down.
            final Notification notification = getNotificationBuilder()
                .setContentText("").build();
            // The notification and counter go up before the downloader starts; the URI is tracked
            // right after.
            startForegroundNotification(notification);
            startService(downloadIntent);

            addPendingDownload(key);
            return true;
        }

        return false;
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or while no download is tracked.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri) == true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED broadcast
     * then handles status and counters.
     */
    public void cancelDownload(String uri) {
        if (cache == null)
            return;
        if (uri != null && uri.length() > 0) {
            final CacheItem.Status status = cache.getItemStatus(uri);
            // Cancel download
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.miritix.bujubanton.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                        currentAudioFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any downloaded item even though the file is deleted later in the
     * background; false for no map, an empty key, unwritable storage or an item not downloaded.
     */
    public boolean deleteItem(final String key) {
        if (cache == null)
            return false;

        if (key != null && key.length() > 0) {
            if (StorageState.isWritable() == false)
                return false;

            if (cache.isDownloaded(key) == true) {
                final String path = cache.getItemPath(key);
                if (path != null && path.length() > 0) {
                    // Delete the file in the background
                    if ((new File(path)).exists() == true) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // A failed delete leaves the item as it was and reports the error
                                // with the key and path.
                                if (!success) {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                    return;
                                }

                                cache.setItemComplete(key, false);
                                cache.setItemStatus(key, CacheItem.Status.READY);

                                // Broadcast delete message
                                broadcastDeleted(key, path);
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so the item is reset at once without a DELETED
                        // broadcast.
                        cache.setItemComplete(key, false);
                        cache.setItemStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }

            return false;
        }
        else {
            return false;
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Convenience functions
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    public void setCurrentCache(String currentCacheFileName) {
        if (currentCacheFileName.length() > 0) {
            // If there is already a cache setup then save it
            if (cache != null) {
                if (currentCacheFileName.equals(currentAudioFile) == true) {
                    return;
                }
                else {
                    if (currentAudioFile != null && currentAudioFile.length() > 0) {
                        // Register and save the current cache first
                        registerAndSaveCurrent();
                        switchCache(currentCacheFileName, false);
                    } else {
                        // Items gathered before any file was current are kept under the new file
                        // name.
                        switchCache(currentCacheFileName, true);
                    }
                }
            } else
                switchCache(currentCacheFileName, false);
        }
    }

    /**
     * Each accessor below falls back to an empty string, false, a new CacheItem or no action when
     * no map is set.
     */
    public String getCachePath() {
        return cache != null ? cache.getDirectoryPath() : "";
    }

    public CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.create();
    }

    public boolean containsItem(String key) {
        return cache != null ? cache.containsItem(key) : false;
    }

    public boolean isDownloaded(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public String getItemPath(String key) {
        return cache != null ? cache.getItemPath(key) : "";
    }

    public String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    public void setItemComplete(String key, boolean complete) {
        if (cache != null)
            cache.setItemComplete(key, complete);
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setItemProgress(key, progress);
    }

    public void updateItemProgress(final String key, int progress,
                                   CacheItem.Status status) {
        if (cache != null)
            cache.updateItemProgress(key, progress, status);
    }

    /**
     * Item paths are stored absolute; a relative path names a file in the cache folder.
     */
    public String getCachedFilePath(String path) {
        return new File(path).isAbsolute() ? path : new File(getCachePath(), path).getAbsolutePath();
    }

    public void setResumePosition(String key, int position) {
        if (cache != null) {
            cache.setItemResumePosition(key, position);
            // Not a status change, so the change to save is stamped here.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks the loader for another cache file so the loader receiver merges the current map into it
     * and deletes it; flagged files and the current file are skipped.
     */
    public void mergeAndDeleteCache(String mergeCacheFileName) {
        if (mergeCacheFileName.length() > 0) {
            if (isNotFound(this, mergeCacheFileName) == false) {
                if (mergeCacheFileName.equals(currentAudioFile) == false) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, mergeCacheFileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    // loadingFileName is not set here, so a plain load in flight is not disturbed
                    // by this request.
                    startService(intent);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Eviction and status callbacks
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private AudioCacheMap.EvictionCallback evictionCallback =
            new AudioCacheMap.EvictionCallback() {
        // Turns each eviction outcome into a DELETED broadcast or an ERROR broadcast carrying the
        // file name and path.
        @Override
        public void onEvicted(String evictedFileName, String evictedFilePath, boolean success) {
            if (success == true) {
                // Broadcast delete message
                broadcastDeleted(evictedFileName, evictedFilePath);
            }
            else {
                // Broadcast error message
                broadcastErrorMessage(evictedFileName,
                        getString(R.string.unable_to_delete_file, evictedFilePath));
            }
        }
    };

    /**
     * Field initializers run in order, so evictionCallback, declared above, is already set here;
     * statusBroadcaster, declared below, is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionCallback);
    /**
     * Stamps lastChangeTime on every status change, which is what makes downloads count as
     * unsaved, then broadcasts and forwards the change.
     */
    private AudioCacheCallback.StatusCallback statusBroadcaster = new AudioCacheCallback.StatusCallback() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name string.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);

            // Forward the status change to the listener
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };



    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Local broadcast management
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    LocalBroadcastManager localBroadcastManager;

    /**
     * Sends the URI and local file path of a finished download.
     */
    final void broadcastDownloaded(String id, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the downloader has started on a tracked URI.
     */
    void broadcastDownloading(String id, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that an existing cached file was reused instead of downloaded.
     */
    private void broadcastAlreadyInCache(String id, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for user deletes and for evictions reported by the map.
     */
    final void broadcastDeleted(String id, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, id);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the file name the saver confirmed.
     */
    void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, told apart only by the file name.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for plain loads and for finished merges.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to an empty string so receivers always find the extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the error text in EXTRA_FILE, unlike the two-argument form below.
     */
    void broadcastErrorMessage(String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, error);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the text in EXTRA_ERROR_MESSAGE and the item name in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
}
