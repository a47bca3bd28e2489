/*
 * Robolectric tests of AudioCacheService, driven through Host: each test starts service intents or
 * calls the service directly, then lets Host settle and hand out intents until local broadcasts or
 * item states show the expected outcome. A local HttpServer on a free port serves three answers: a
 * full 100000-byte audio body, an empty HTML page, and a slow body that sends 1000 bytes and then
 * blocks on the release latch. Broadcasts of the AudioCache actions are collected into one list
 * from setUp on, and tearDown opens the latch before stopping the server.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Action names are PACKAGE plus a component and a verb, and extras are EXTRA plus a name;
     * these must match what the service reads and sends.
     */
    static final String PACKAGE = "com.bramemex.takbiranidulfitrimp3offline.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * setUp fills this with (byte) (i * 7), so a shifted or truncated copy fails
     * assertArrayEquals. For example, index 37 gives 259, which wraps to byte 3.
     */
    static final byte[] AUDIO = new byte[100000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * The slow handler waits on this single count, so a test decides when the rest of the body
     * arrives.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Host.start runs first so each test begins with cleared static state, a fresh media store
        // and mounted storage.
        Host.start();
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the exchange use chunked encoding, here with an empty body.
            // Together with the text/html type, this is the answer the service must reject.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The header announces the full length but only 1000 bytes are sent before blocking.
            // This keeps a download visibly in progress so tests can cancel it or switch caches
            // mid-transfer.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                // The await result is ignored, so without a release the handler still finishes
                // after at most ten seconds.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The receiver is registered before the service is created so that no early broadcast is
        // missed.
        Host.collectBroadcasts(broadcasts, PACKAGE + "AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE");
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a blocked slow handler finish instead of holding its
        // exchange while the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Matches full action names anywhere in the collected list, so order and repeats do not
     * matter.
     */
    private boolean received(String name) {
        for (Intent intent : broadcasts) {
            if ((PACKAGE + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void send(String action, String key) {
        app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key));
    }

    /**
     * Expects a first download to leave the exact bytes in the cache directory, with the item
     * DOWNLOADED and pinned, the autoplay activity started, and status changes QUEUED,
     * DOWNLOADING, DOWNLOADED in that order. Asking again for the same key expects
     * ALREADY_IN_CACHE, status READY and foreground mode stopped.
     */
    @Test
    public void aDownloadFillsTheCacheReportsProgressAndAutoplays() throws Exception {
        String key = base + "/track.mp3";
        // The PendingIntent wraps an activity intent with AutoPlayTrack 0, and the service firing
        // it is checked through the next started activity.
        Intent autoplay = new Intent(app, Audio596160.class).putExtra("AutoPlayTrack", 0);
        app.startService(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 1, autoplay, 0)));
        Host.await(() -> received("DOWNLOADED"));
        assertTrue(received("DOWNLOADING"));
        File file = new File(service.getItemPath(key));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.getItem(key).pinned);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(0, started.getIntExtra("AutoPlayTrack", -1));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        send("DOWNLOAD", key);
        Host.await(() -> received("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Expects a text/html answer to end as ERROR with no file left at the item's path.
     */
    @Test
    public void anHtmlAnswerEndsInAnError() {
        String key = base + "/page.mp3";
        send("DOWNLOAD", key);
        Host.await(() -> received("ERROR"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(key).status);
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() {
        String key = base + "/slow.mp3";
        send("DOWNLOAD", key);
        // The first settle starts the download. Waiting for the notification text to show the file
        // name confirms the transfer is under way before it is cancelled.
        Host.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String fileName = new File(service.getItemPath(key)).getName();
        Host.await(() -> fileName.equals(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getString(NotificationCompat.EXTRA_TEXT)));
        app.startService(new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        // The cancel is handled before the latch lets the remaining 99000 bytes arrive, so the
        // download ends CANCELLED and its partial file is removed.
        Host.settle();
        release.countDown();
        Host.await(() -> service.getItem(key).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String key = base + "/track.mp3";
        send("DOWNLOAD", key);
        Host.await(() -> received("DOWNLOADED"));
        File file = new File(service.getItemPath(key));
        send("DELETE", key);
        Host.await(() -> received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void offlineNothingIsDownloaded() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, downloadItem is expected to refuse at once and return false.
        assertFalse(service.downloadItem(base + "/track.mp3", false, false, null));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        // test_cache.dat does not exist yet, so switching to it first yields an ERROR. That
        // broadcast is awaited before the item is set.
        service.switchCache("test_cache.dat", false);
        Host.await(() -> received("ERROR"));
        String key = base + "/track.mp3";
        service.setItemSizeAndStatus(key, 42, CacheItem.CacheItemStatus.STOPPED);
        app.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.await(() -> received("SAVED"));

        // A second Host.start stands for a new process: a fresh service must read the saved file
        // back, keeping size 42 and STOPPED.
        Host.start();
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        // Host.start dropped the old LocalBroadcastManager, so a new receiver is needed. Clearing
        // the list leaves only the fresh service's broadcasts to match.
        Host.collectBroadcasts(broadcasts, PACKAGE + "AudioCache.broadcast.", "LOADED");
        broadcasts.clear();
        fresh.switchCache("test_cache.dat", false);
        Host.await(() -> received("LOADED"));
        assertEquals(42, fresh.getItem(key).size);
        assertEquals(CacheItem.CacheItemStatus.STOPPED, fresh.getItem(key).status);
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() {
        // Pointing currentFileName at a file that was never written makes LOAD_CACHE report ERROR
        // and never LOADED.
        service.currentFileName = "missing.dat";
        app.startService(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.await(() -> received("ERROR"));
        assertFalse(received("LOADED"));
    }

    /**
     * Switches the service to another cache while the slow download is paused. The finished item
     * is expected in other.dat, where it started, and not in the now-current map.
     */
    @Test
    public void aDownloadStartedUnderAnotherCacheFileIsWrittenIntoIt() throws Exception {
        service.switchCache("other.dat", false);
        String key = base + "/slow.mp3";
        send("DOWNLOAD", key);
        Host.await(() -> received("DOWNLOADING"));
        service.switchCache("audio_cache.dat", false);
        release.countDown();
        Host.await(() -> received("DOWNLOADED"));
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, other.getStatus(key));
        assertTrue(other.isCached(key));
        assertFalse(service.containsItem(key));
    }

    /**
     * Expects launching the screen to switch the service to the shared audio_cache.dat, merge the
     * screen's own cache file into it, mark that file not found and delete it.
     */
    @Test
    public void theScreenSwitchesToTheSharedCacheAndMergesItsOwnOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus("http://example.invalid/own.mp3", CacheItem.CacheItemStatus.STOPPED);
        AudioCacheSaver.write(app, "Audio596160_cache.dat", own);
        Host.launch();
        Host.await(() -> service.containsItem("http://example.invalid/own.mp3"));
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(AudioCacheService.isNotFound(app, "Audio596160_cache.dat"));
        Host.await(() -> !app.getFileStreamPath("Audio596160_cache.dat").exists());
        assertNotNull(AudioCacheService.getCacheFor("audio_cache.dat"));
    }

    /**
     * The cache file records key at old.mp3 while it is still loading and a new download of key
     * starts. Once both DOWNLOADED and LOADED have arrived, the path taken right after download()
     * must still hold, with the full bytes.
     */
    @Test
    public void aDownloadThatEndsWhileTheCacheFileLoadsKeepsItsNewPath() throws Exception {
        String key = base + "/track.mp3";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(key, new File(saved.getDirectory(), "old.mp3").getPath());
        saved.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        AudioCacheSaver.write(app, "audio_cache.dat", saved);
        service.switchCache("audio_cache.dat", false);
        service.download(key);
        String path = service.getItemPath(key);
        Host.await(() -> received("DOWNLOADED") && received("LOADED"));
        assertEquals(path, service.getItemPath(key));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Saves a six-track playlist and a cache in mixed states, then launches the screen. It expects
     * the queued remote file to be resumed and downloaded and then played from the file, not
     * streamed. It also expects an item with a file to be pinned, a DOWNLOADED item with no file
     * to become NONE, a pinned item with no file to be unpinned, PLAYING to become STOPPED, and
     * the live stream to stay QUEUED.
     */
    @Test
    public void theScreenBringsItemStatesInLineWithFilesAndThePlayerAndResumesDownloads() throws Exception {
        String kept = base + "/track.mp3";
        String gone = base + "/gone.mp3";
        String pinnedGone = base + "/pinned.mp3";
        String stale = base + "/stale.mp3";
        String live = base + "/live";
        String queued = base + "/track.mp3?queued";
        String[] files = {kept, gone, pinnedGone, stale, live, queued};
        new Playlist.Serializer(new Playlist.Expander("Audio596160/playlist_0", "Saved").addTracks(files, files, files,
                new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "LIVE_STREAM", "REMOTE_FILE"})
                .build()).save(app, "Audio596160_playlist.json");
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File keptFile = new File(cache.getDirectory(), "kept.mp3");
        keptFile.getParentFile().mkdirs();
        // Only kept gets a real file on disk; gone and pinnedGone point at paths that do not
        // exist.
        Files.write(keptFile.toPath(), AUDIO);
        cache.setPath(kept, keptFile.getPath());
        cache.setStatus(kept, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setPath(gone, new File(cache.getDirectory(), "gone.mp3").getPath());
        cache.setStatus(gone, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setPath(pinnedGone, new File(cache.getDirectory(), "pinned.mp3").getPath());
        cache.setPinned(pinnedGone, true);
        cache.setStatus(stale, CacheItem.CacheItemStatus.PLAYING);
        cache.setStatus(live, CacheItem.CacheItemStatus.QUEUED);
        cache.setStatus(queued, CacheItem.CacheItemStatus.QUEUED);
        AudioCacheSaver.write(app, "audio_cache.dat", cache);

        org.robolectric.android.controller.ActivityController<Audio596160> controller = Host.launch();
        Host.await(() -> service.getItem(queued).status == CacheItem.CacheItemStatus.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(queued)).toPath()));
        assertTrue(Host.service(AudioService.class).isPlaying() && !Host.service(AudioService.class).isStreaming());
        assertTrue(service.getItem(kept).pinned);
        assertEquals(CacheItem.CacheItemStatus.NONE, service.getItem(gone).status);
        assertFalse(service.getItem(pinnedGone).pinned);
        assertEquals(CacheItem.CacheItemStatus.STOPPED, service.getItem(stale).status);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem(live).status);

        // Recreated, the screen finds the cache loaded and syncs once its playlist has loaded.
        assertTrue(keptFile.delete());
        // After kept's file is deleted, the recreated screen must sync again, which shows as kept
        // losing its pin.
        controller.recreate();
        Host.await(() -> !service.getItem(kept).pinned);
    }

    /**
     * With no saved playlist, the bundled tracks are used, and a bundled item left PLAYING in the
     * cache file is expected to be STOPPED once that file has loaded.
     */
    @Test
    public void withTheBundledPlaylistTheScreenSyncsOnceTheCacheFileHasLoaded() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setStatus("takbir_2.mp3", CacheItem.CacheItemStatus.PLAYING);
        AudioCacheSaver.write(app, "audio_cache.dat", cache);
        Host.launch();
        Host.await(() -> service.getItem("takbir_2.mp3").status == CacheItem.CacheItemStatus.STOPPED);
    }
}
