/*
 * Exercises AudioCacheService end to end under Robolectric against a local StreamServer:
 * downloads, cache hits, deletion, cancellation, saving and loading cache maps, merging, eviction
 * and failure reporting. setUp starts the server and a new AppHost, then registers one local
 * receiver for all of the service's result actions, so every result Intent lands in seen in
 * arrival order. lastSeen reads an extra from the newest broadcast of one action. Requests sent
 * with app.startService only take effect once the test delivers them or pumps the host, so each
 * assertion follows a pump or an explicit delivery. tearDown stops the server unless a test
 * already stopped it and set the field to null.
 */
package com.miritix.bujubanton;

import static com.miritix.bujubanton.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Base URL of the stream server; every remote URI in these tests is built from it.
     */
    private static final String SERVER = "http://localhost:18080/";
    private StreamServer server;
    private AppHost host;
    private Application app;
    private AudioCacheService cache;
    /**
     * Every broadcast received, oldest first; tests compare seen.size() before and after a request
     * to count the broadcasts it caused.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the host and service are created, so the service finds storage mounted from
        // its first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StreamServer(StreamServer.DEFAULT_PORT);
        server.start();
        host = new AppHost();
        app = host.app;
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        for (String action : new String[] {BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED})
            filter.addAction(action);
        // An IntentFilter rejects an intent carrying a category the filter lacks, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The failure test stops the server and nulls this field, and the check keeps it from
        // being stopped a second time.
        if (server != null)
            server.stop();
    }

    /**
     * Builds an explicit intent for AudioCacheService with one string extra; callers chain further
     * extras such as the autoplay flag onto the result.
     */
    private Intent request(String action, String extra, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    /**
     * Scans the whole list and keeps the last match, so a repeated action yields its newest value;
     * the result is null when no broadcast of that action arrived.
     */
    private String lastSeen(String action, String extra) {
        String value = null;
        for (Intent intent : seen)
            if (intent.getAction().equals(action))
                value = intent.getStringExtra(extra);
        return value;
    }

    @Test
    public void downloadAutoplaysThenAlreadyInCacheAndDelete() {
        String uri = SERVER + "audio/one.wav";
        // The autoplay target is an immutable PendingIntent for AudioService's play action, which
        // the assertions below expect to be started once the download is done.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        app.startService(request(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        // Step as the system does: the cache service, its downloader, the receivers, then what they started.
        host.deliver(shadowOf(app).getNextStartedService());
        // The second started service is the downloader; delivering it performs the transfer on
        // this thread.
        host.deliver(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the main looper is idle has the autoplay intent been started, so it is taken
        // after the idle call.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, started.getAction());
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());

        String path = cache.getItemPath(uri);
        assertEquals(path, lastSeen(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
        // The item lies directly in the cache directory and keeps the URI's .wav extension.
        assertTrue(path.startsWith(cache.getCachePath() + "/") && path.endsWith(".wav"));
        // The exact length 8044 must match, so a truncated or padded copy fails here.
        assertEquals(8044, new File(path).length());
        assertTrue(cache.isDownloaded(uri));

        // A second request for a cached URI must answer ALREADY_IN_CACHE with the same path and
        // must not raise a foreground notification.
        app.startService(request(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
        host.pump();
        assertEquals(path, lastSeen(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // Deletion removes both the file and the map entry, checked by the file test and
        // isDownloaded below.
        app.startService(request(ACTION_DELETE, EXTRA_FROM_URI, uri));
        host.pump();
        assertEquals(path, lastSeen(BROADCAST_DELETED, EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // The live stream never ends, so the download only stops when cancelled.
        String uri = SERVER + "live";
        cache.downloadFile(uri);
        // The intent downloadFile started is taken here; the FileDownloader instance is then
        // created on the test thread before the worker delivers it.
        final Intent download = shadowOf(app).getNextStartedService();
        host.service(FileDownloader.class);
        // The downloader's worker thread runs the endless stream until the cancel reaches it.
        Thread worker = new Thread(() -> host.deliver(download));
        worker.start();
        File part = new File(cache.getTempPath(uri));
        // Polls for up to 500 × 10 ms = 5 s until the worker has written bytes to the temporary
        // file, proving the download is running before the cancel.
        for (int i = 0; i < 500 && part.length() == 0; i++)
            Thread.sleep(10);
        assertTrue(part.length() > 0);
        cache.cancelDownload(uri);
        host.pump();
        // The join is bounded at 5 s, and the isAlive check then proves the cancel ended the
        // transfer rather than the timeout.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // A second pump handles whatever the worker queued on its way out, before the final status
        // is read.
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).state);
        // A cancelled download leaves neither the temporary file nor a file at the final item
        // path.
        assertFalse(part.exists());
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheItems() {
        // Every switch of the current cache is followed by a pump before items are changed.
        cache.setCurrentCache("saved.dat");
        host.pump();
        cache.setItemComplete("k1", true);
        cache.setItemStatus("k1", CacheItem.Status.DOWNLOADED);
        cache.setResumePosition("k2", 1234);
        app.startService(request(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved.dat"));
        host.pump();
        assertEquals("saved.dat", lastSeen(BROADCAST_SAVED, EXTRA_FILENAME));

        // As in a new process: no registered maps, a new service instance.
        AudioCacheService.registerCache("saved.dat", null);
        AppHost next = new AppHost();
        AudioCacheService restored = next.service(AudioCacheService.class);
        // The LOAD intent is built on the first app, but it is pumped through the new host, whose
        // service instance handles it.
        app.startService(request(ACTION_LOAD_CACHE, EXTRA_FILENAME, "saved.dat"));
        next.pump();
        // The restored service is pointed at the loaded file before it is queried.
        restored.setCurrentCache("saved.dat");
        assertTrue(restored.isDownloaded("k1"));
        assertEquals(CacheItem.Status.DOWNLOADED, restored.getCacheItem("k1").state);
        assertEquals(1234, restored.getCacheItem("k2").resumePosition);
    }

    @Test
    public void itemsChangedBeforeTheFirstFileOrDuringASaveAreSaved() throws Exception {
        // Changed while no cache file is current; the containsItem check below shows the item is
        // carried into gathered.dat.
        cache.setItemStatus("early", CacheItem.Status.PAUSED);
        cache.setCurrentCache("gathered.dat");
        host.pump();
        assertTrue(cache.containsItem("early"));

        app.startService(request(ACTION_SAVE_CACHE, EXTRA_FILENAME, "gathered.dat"));
        host.deliver(shadowOf(app).getNextStartedService());
        AppHost.sleep(5);
        // The saver writes the file; its SAVED waits in the main looper while an item changes.
        host.deliver(shadowOf(app).getNextStartedService());
        // Changed after the first save has written its file but before its SAVED is handled.
        cache.setItemStatus("late", CacheItem.Status.PAUSED);
        host.pump();
        // With ONLY_IF_CHANGED this save must still write, because "late" changed after the first
        // save; reading the file back proves it did.
        app.startService(request(ACTION_SAVE_CACHE, EXTRA_FILENAME, "gathered.dat").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.pump();
        assertTrue(AudioCacheLoader.read(app, "gathered.dat").containsItem("late"));
    }

    @Test
    public void mergeAndDeleteCacheKeepsTheNewerItemsAndDeletesTheFile() {
        // m-new gets both=PAUSED, then m-old gets old complete and both=STOPPED, then m-new gets
        // new=READY; switching away from m-old writes it, which the exists check confirms.
        cache.setCurrentCache("m-new.dat");
        host.pump();
        cache.setItemStatus("both", CacheItem.Status.PAUSED);
        cache.setCurrentCache("m-old.dat");
        host.pump();
        cache.setItemComplete("old", true);
        cache.setItemStatus("both", CacheItem.Status.STOPPED);
        cache.setCurrentCache("m-new.dat");
        host.pump();
        cache.setItemStatus("new", CacheItem.Status.READY);
        assertTrue(app.getFileStreamPath("m-old.dat").exists());

        // The merge loads m-old into the current map, reported as LOADED with that file name.
        // "both" ends STOPPED, the value set later, "new" stays READY, and m-old is deleted.
        cache.mergeAndDeleteCache("m-old.dat");
        host.pump();
        assertEquals("m-old.dat", lastSeen(BROADCAST_LOADED, EXTRA_FILENAME));
        assertTrue(cache.isDownloaded("old"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem("new").state);
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("both").state);
        assertFalse(app.getFileStreamPath("m-old.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = SERVER + "audio/late.wav";
        cache.setCurrentCache("u-first.dat");
        host.pump();
        // Started while u-first.dat is current and switched away from before it is pumped, so the
        // result must land in u-first.dat, not in the current map.
        cache.downloadFile(uri);
        cache.setCurrentCache("u-second.dat");
        host.pump();
        assertFalse(cache.containsItem(uri));
        AudioCacheMap first = AudioCacheLoader.read(app, "u-first.dat");
        assertTrue(first.isDownloaded(uri));
        // Path and existence are read from the file written for u-first.dat, not from the
        // service's current map.
        assertEquals(first.getItemPath(uri), lastSeen(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
        assertTrue(new File(first.getItemPath(uri)).exists());
    }

    @Test
    public void screenBindsTheCacheAndItsSyncClearsAMissingFile() throws Exception {
        // The screen is set up so the cache is bound; its private playlist is then read by
        // reflection to add two remote items.
        ActivityController<Audio539791> screen = Robolectric.buildActivity(Audio539791.class).setup();
        host.pump();
        Field field = Audio539791.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen.get());
        String gone = SERVER + "audio/gone.wav", kept = SERVER + "audio/kept.wav";
        playlist.addItem(new AudioItem(gone, "Gone", "", AudioItem.Type.URL));
        playlist.addItem(new AudioItem(kept, "Kept", "", AudioItem.Type.URL));
        cache.downloadFile(gone);
        cache.downloadFile(kept);
        host.pump();
        // Removed behind the cache's back; after the restart only this item loses its downloaded
        // flag, while kept stays downloaded.
        assertTrue(new File(cache.getItemPath(gone)).delete());

        screen.pause().stop().restart();
        host.pump();
        assertFalse(cache.isDownloaded(gone));
        assertTrue(cache.isDownloaded(kept));
    }

    @Test
    public void oneDownloadTooManyEvictsTheOldest() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Built with 1 and a callback that records each evicted key with its success flag, so "[a
        // true]" means a was evicted once, successfully.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> evicted.add(key + " " + success));
        // Two calls for the same URI give different paths, and the .mp3 extension survives the
        // query string.
        File first = new File(map.createItemPath(SERVER + "a.mp3?x=1"));
        File second = new File(map.createItemPath(SERVER + "a.mp3?x=1"));
        assertNotEquals(first, second);
        assertTrue(first.getName().endsWith(".mp3"));
        // createItemPath only yields a path, so the directory and both files are created here,
        // giving eviction a real file to delete.
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile() && second.createNewFile());
        map.setItemPath("a", first.getPath());
        map.setItemComplete("a", true);
        map.setItemStatus("b", CacheItem.Status.QUEUED);
        map.setItemPath("b", second.getPath());
        // Completing b is what evicts a, which loses both its file and its entry, while b stays
        // downloaded.
        map.setItemComplete("b", true);
        assertEquals("[a true]", evicted.toString());
        assertFalse(first.exists() || map.containsItem("a"));
        assertTrue(second.exists() && map.isDownloaded("b"));
    }

    @Test
    public void refusedMissingAndUnreachableDownloadsFail() {
        // Each case is a URI suffix and text the error extra must contain: a refused content type,
        // a 404, and an unreachable server, whose empty string any message contains.
        String[][] cases = {{"page.html", "text/html"}, {"missing.wav", "404"}, {"audio/down.wav", ""}};
        for (String[] c : cases) {
            // The server is stopped only for the last case; nulling the field keeps tearDown from
            // stopping it again.
            if (c[0].equals("audio/down.wav")) {
                server.stop();
                server = null;
            }
            int count = seen.size();
            cache.downloadFile(SERVER + c[0]);
            host.pump();
            assertEquals(c[0], CacheItem.Status.ERROR, cache.getCacheItem(SERVER + c[0]).state);
            // Each failure must produce exactly one broadcast, the ERROR read below.
            assertEquals(count + 1, seen.size());
            assertTrue(lastSeen(BROADCAST_ERROR, EXTRA_FILE).contains(c[1]));
        }
        // No failed download may leave any file in the cache directory.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }
}
