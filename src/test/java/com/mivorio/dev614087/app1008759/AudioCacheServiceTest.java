/*
 * Drives AudioCacheService with the intents a screen sends, against a local HttpServer that serves
 * a small track, an HTML page and a slow track held back by a latch. Each test starts with both
 * static cache maps cleared and a fresh Host whose cache service uses the screen's cache file.
 * Work is run through host.runStartedServices, and waitFor polls for downloads on other threads.
 * Broadcasts are caught by receivers registered in listen, and tearDown releases the latch, stops
 * the server, unregisters the receivers and closes the host. A few tests call AudioCacheMap,
 * AudioCacheSaver and DownloadTask directly.
 */
package com.mivorio.dev614087.app1008759;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1008759.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache as the screens drive it: AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's actions, extras and broadcast names.
     */
    private static final String P = "com.mivorio.dev614087.app1008759.";
    /**
     * The cache file the screen's cache service uses.
     */
    private static final String CACHE = "Audio568773_cache.json";
    /**
     * A second cache file, used as a shared file to merge from or to switch to.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * 3000 zero bytes served as the track; file-size checks compare against its length.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Holds the slow response after its first megabyte until a test or tearDown releases it.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing both static maps keeps entries from carrying over between tests.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService.putCacheMap(SHARED, null);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow handler block without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", TRACK, TRACK.length);
        });
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), 7));
        server.createContext("/slow.mp3", exchange -> {
            // A first part, then the rest only once the test has cancelled.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 3 MiB (3 << 20) but sends only 1 MiB at first, so a partial file exists to
            // cancel.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases the latch still ends.
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        });
        server.start();
        startCache();
    }

    /** LocalBroadcastManager outlives a test, so the receivers of this one are taken off it. */
    @After
    public void tearDown() {
        // Releases the slow handler, so its thread does not stay blocked once the test is over.
        slowGate.countDown();
        server.stop(0);
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        host.close();
    }

    /** A cache service as a screen binds it: created and using the screen's cache file. */
    private void startCache() {
        host = new Host();
        // The cache file is chosen before the started services run.
        host.cacheService.useCacheFile(CACHE);
        host.runStartedServices();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body, int length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is passed on its own so the page handler can declare its 7-byte body.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        // Calls onStartCommand directly, so the request is handled at once on the test thread; the
        // start id is always 1.
        host.cacheService.onStartCommand(intent, 0, 1);
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart, about 5 seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        IntentFilter filter = new IntentFilter(action);
        // The service's broadcasts carry the default category, so the filter has to list it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return received;
    }

    @Test
    public void aDownloadIsKeptInTheCacheFolderAndTheCacheFileLoadsItBack() {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri, null);
        host.runStartedServices();

        AudioCacheService service = host.cacheService;
        File file = new File(service.getLocalPath(uri));
        assertEquals(service.getCacheFolder(), file.getParent());
        assertEquals(TRACK.length, file.length());
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(app.getFileStreamPath(CACHE).exists());

        // Another start of the app: the cache file is all that is left.
        host.close();
        // Clearing the in-memory map leaves only the file on disk, so the new service has to read
        // it.
        AudioCacheService.putCacheMap(CACHE, null);
        startCache();
        AudioCacheService reloaded = host.cacheService;
        CacheItem item = reloaded.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The reloaded entry keeps a file name that resolves to the same path as before.
        assertEquals(file.getPath(), reloaded.getCachePath(item.fileName));
    }

    @Test
    public void withAutoplayThePendingIntentIsSentOnceTheFileIsThere() {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // Nothing is broadcast before the services run; the pending intent is sent only once the
        // file exists.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        host.runStartedServices();

        assertTrue(new File(host.cacheService.getLocalPath(uri)).exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("test.PLAY", sent.get(0).getAction());
    }

    @Test
    public void anHtmlResponseEndsInAnErrorBroadcastWithTheMessage() {
        List<Intent> errors = listen(P + "AudioCache.broadcast.ERROR");
        String uri = url("/page.mp3");
        send("DOWNLOAD", uri, null);
        host.runStartedServices();

        assertEquals(1, errors.size());
        assertEquals(uri, errors.get(0).getStringExtra(P + "extra.FILE"));
        // The message names the server's content type, and the partial file is gone.
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, host.cacheService.getItem(uri).state);
        assertFalse(new File(host.cacheService.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws InterruptedException {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri, null);
        host.runStartedServices();
        AudioCacheService service = host.cacheService;
        File file = new File(service.getLocalPath(uri));
        assertTrue(file.exists());

        List<Intent> deleted = listen(P + "AudioCache.broadcast.DELETED");
        send("DELETE", uri, null);
        // The delete finishes off the test thread, so the test waits for the DELETED broadcast.
        waitFor(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndNotThoseQueuedBehindIt() throws InterruptedException {
        String uri = url("/slow.mp3");
        String queued = url("/track.mp3");
        send("DOWNLOAD", uri, null);
        send("DOWNLOAD", queued, null);
        AudioCacheService service = host.cacheService;
        File file = new File(service.getLocalPath(uri));
        // Starts the download so the partial file can be seen while the download is still running.
        host.startServices();
        waitFor(file::exists);

        service.cancelDownload(uri);
        host.startServices();
        // The server is released only after the cancel, so the download has more data to read and
        // still has to stop; the queued track then downloads normally.
        slowGate.countDown();
        waitFor(() -> !file.exists());
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        waitFor(() -> service.isDownloaded(queued));
        assertEquals(CacheState.DOWNLOADED, service.getItem(queued).state);
        File queuedFile = new File(service.getLocalPath(queued));
        assertEquals(service.getCacheFolder(), queuedFile.getParent());
        assertEquals(TRACK.length, queuedFile.length());
    }

    @Test
    public void aDownloadOfACachedTrackTakesItsNotificationBackAndLaterChangesAreSaved() throws Exception {
        List<Intent> already = listen(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri, null);
        host.runStartedServices();
        // A second download of a cached track sends ALREADY_IN_CACHE once and ends foreground
        // mode.
        send("DOWNLOAD", uri, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, already.size());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        String other = url("/track.mp3?other");
        send("DOWNLOAD", other, null);
        host.runStartedServices();
        // Reads the cache file from disk, so the later download must have been saved as well.
        assertTrue(AudioCacheLoader.read(app, CACHE).isDownloaded(other));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception {
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri, null);
        host.runStartedServices();
        send("DOWNLOAD", uri, null);
        // The repeated download starts an AudioCacheSaver; the test runs it by hand so it can
        // change the cache after the save is written.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        PlaylistManagerTest.handle(Robolectric.buildService(AudioCacheSaver.class).create().get(), save);
        // A short pause places the change after the save.
        Thread.sleep(2);
        host.cacheService.setStatus("http://example.org/b.mp3", CacheState.CANCELLED);
        shadowOf(getMainLooper()).idle();

        send("DOWNLOAD", uri, null);
        host.runStartedServices();
        // The next save includes the change made after the previous save.
        assertTrue(AudioCacheLoader.read(app, CACHE).contains("http://example.org/b.mp3"));
    }

    /** Downloads asked for before a cache file is chosen, or before another is, end in the one chosen. */
    @Test
    public void aDownloadThatOutlivesItsCacheFileIsStillCountedBack() {
        host.close();
        AudioCacheService.putCacheMap(CACHE, null);
        host = new Host();
        AudioCacheService service = host.cacheService;
        String before = url("/track.mp3");
        // This download is sent before any cache file is chosen and still ends up counted once one
        // is.
        send("DOWNLOAD", before, null);
        service.useCacheFile(CACHE);
        host.runStartedServices();
        assertTrue(service.isDownloaded(before));
        assertTrue(shadowOf(service).isForegroundStopped());

        String failing = url("/page.mp3");
        String other = url("/track.mp3?other");
        send("DOWNLOAD", failing, null);
        send("DOWNLOAD", other, null);
        // The file is switched while two downloads are queued; neither the failing one nor the
        // good one stays pending, and foreground mode ends.
        service.useCacheFile(SHARED);
        host.runStartedServices();
        assertFalse(service.isPending(failing));
        assertFalse(service.isPending(other));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theCapDropsTheOldestEntriesAndDeletesTheirFiles() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // With a cap of 2, adding the third entry drops the oldest one, a, and the callback
        // reports its URI, path and success.
        AudioCacheMap map = new AudioCacheMap(2, (uri, filename, success) -> deleted.add(uri + " " + filename + " " + success));
        File file = new File(map.createLocalPath("http://example.org/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setLocalPath("http://example.org/a.mp3", file.getPath());
        map.setDownloaded("http://example.org/a.mp3", true);
        map.setStatus("http://example.org/b.mp3", CacheState.QUEUED);
        map.setStatus("http://example.org/c.mp3", CacheState.QUEUED);

        assertFalse(map.contains("http://example.org/a.mp3"));
        assertTrue(map.contains("http://example.org/b.mp3") && map.contains("http://example.org/c.mp3"));
        assertFalse(file.exists());
        // The third value is true here: a's file existed and was deleted.
        assertEquals(List.of("http://example.org/a.mp3 " + file.getPath() + " true"), deleted);
    }

    @Test
    public void aSharedCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setLocalPath("http://example.org/a.mp3", "/any/a.mp3");
        shared.setDownloaded("http://example.org/a.mp3", true);
        shared.setStatus("http://example.org/a.mp3", CacheState.DOWNLOADED);
        shared.setStatus("http://example.org/b.mp3", CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, SHARED, shared);
        AudioCacheService service = host.cacheService;
        // A local change to b, made before the merge, has to win over DOWNLOADED in the shared
        // file.
        service.setStatus("http://example.org/b.mp3", CacheState.CANCELLED);

        service.requestMerge(SHARED);
        host.runStartedServices();
        waitFor(() -> !app.getFileStreamPath(SHARED).exists());
        assertTrue(service.isDownloaded("http://example.org/a.mp3"));
        // The merged entry's path is rebuilt in this cache's folder from its file name, not kept
        // as /any/a.mp3.
        assertEquals(service.getCachePath("a.mp3"), service.getLocalPath("http://example.org/a.mp3"));
        assertEquals(CacheState.CANCELLED, service.getItem("http://example.org/b.mp3").state);
        // After the merge the shared map is gone and the current map holds a.
        assertNull(AudioCacheService.getCacheMap(SHARED));
        assertTrue(AudioCacheService.getCacheMap(CACHE).isDownloaded("http://example.org/a.mp3"));
    }

    @Test
    public void aDownloadStopsWhenTheProgressCallbackSaysSo() throws IOException {
        File file = new File(app.getCacheDir(), "track.mp3");
        final List<Long> progress = new ArrayList<>();
        // A buffer of 1000 splits the 3000-byte track into three reads; onProgress returns true at
        // 2000, which stops the download after the second read.
        boolean finished = DownloadTask.download(url("/track.mp3"), file, "audio/*", null, new DownloadTask.ProgressCallback() {
            @Override
            public void setTotalBytes(long totalBytes) {
                assertEquals(TRACK.length, totalBytes);
            }

            @Override
            public boolean onProgress(long downloadedBytes) {
                progress.add(downloadedBytes);
                return downloadedBytes >= 2000;
            }

            @Override
            public int getBufferSize() {
                return 1000;
            }
        });
        assertFalse(finished);
        assertEquals(List.of(1000L, 2000L), progress);
        // A download stopped by the callback returns false and leaves no file.
        assertFalse(file.exists());
    }
}
