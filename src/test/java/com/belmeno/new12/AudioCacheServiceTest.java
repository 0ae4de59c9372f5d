/*
 * Robolectric tests for AudioCacheService, run against a local HttpServer. The server serves paths
 * ending in ".html" as text/html and every other path as audio/wav bytes, and it holds "slow.wav"
 * open until a latch is released. A receiver on the application stores each broadcast of the
 * service's actions in received, which last and statuses search. Intents reach the service through
 * onStartCommand, followed by an idle of the main looper. Because downloads finish on other
 * threads and in worker services that the service starts, await polls a condition and runs those
 * workers until it holds. The tests cover download, refusal, cancel, delete, save and load, and
 * switching cache files.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for audio paths; cached files are compared against it byte for byte.
     */
    private static final byte[] TRACK = "RIFF track bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per worker class name, so later start requests for the same class reuse the
     * created instance.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Holds the slow.wav response open; released by the cancel test or by tearDown so no handler
     * thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // Set before the service is created, so it sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back when base is built; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The kind of response depends only on the path suffix, so any other name under
                // base is served as a track.
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                byte[] body = page ? "<html></html>".getBytes() : TRACK;
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
                // A length of 0 makes the server use chunked encoding, so the body can be written
                // in several parts of unknown total size.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                // Flushing sends the track bytes before the slow path blocks, so the client can
                // start reading and the download can report DOWNLOADING.
                exchange.getResponseBody().flush();
                if (exchange.getRequestURI().getPath().endsWith("slow.wav")) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    // After release, 100000 more zero bytes follow, so the transfer is still in
                    // progress when the cancel takes effect.
                    exchange.getResponseBody().write(new byte[100000]);
                }
                exchange.close();
            }
        });
        server.start();
        // Every path is handled by the "/" context, so the directory name only shapes the URIs the
        // service sees.
        base = "http://localhost:" + server.getAddress().getPort() + "/Audio193855/";
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        // The receiver listens to all seven service broadcasts, so a test can look for any of them
        // in received.
        for (String action : new String[]{AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DOWNLOAD_DELETED, AudioCacheService.BROADCAST_CACHE_SAVED,
                AudioCacheService.BROADCAST_CACHE_LOADED}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping so a handler waiting on slow.wav can finish; stop(0) does not
        // wait for exchanges.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheTrackAndReportsEachStatus() throws Exception {
        final String uri = base + "remote.wav";
        // EXTRA_AUTOPLAY is set so the test can check that it comes back on the DOWNLOADED
        // broadcast.
        start(service, new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        await(new Callable<Boolean>() {
            public Boolean call() { return service.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADED; }
        });

        // Status broadcasts for this URI, in the order received, must be exactly these three.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The file at the service's path holds exactly the served bytes.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.hasFile(uri));

        // A second request finds the copy on disk and starts no download.
        start(service, new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(uri, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItem.CacheItemState.READY, service.getStatus(uri));
        // await removed every service started earlier, so a null here means the second request
        // started no worker.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDownloadBroadcastsTheErrorForItsUri() throws Exception {
        // A page is served as text/html, which the service refuses; the error message names that
        // content type.
        final String uri = base + "page.html";
        start(service, new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        await(new Callable<Boolean>() {
            public Boolean call() { return service.getStatus(uri) == CacheItem.CacheItemState.ERROR; }
        });

        Intent error = last(AudioCacheService.BROADCAST_ERROR);
        // The error names the failing URI in EXTRA_FILE rather than EXTRA_FROM_URI.
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(service.hasFile(uri));
        // Neither the service's record nor the disk keeps a file for the refused URI.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final String uri = base + "slow.wav";
        service.download(uri, false, false);
        // The handler blocks after its first bytes, so DOWNLOADING is reached and the download
        // stays running.
        await(new Callable<Boolean>() {
            public Boolean call() { return service.getStatus(uri) == CacheItem.CacheItemState.DOWNLOADING; }
        });
        service.cancelDownload(uri);
        // Runs any worker the cancel started before the transfer is released, so the cancel is in
        // place first.
        runStartedServices();
        // Releasing now lets the blocked transfer end, after which the status must settle on
        // CANCELLED.
        release.countDown();
        await(new Callable<Boolean>() {
            public Boolean call() { return service.getStatus(uri) == CacheItem.CacheItemState.CANCELLED; }
        });

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        final String uri = base + "remote.wav";
        // Sets up a downloaded copy without any network call.
        final File file = cachedCopy(uri);

        // After the delete the status returns to READY, the state this test waits for.
        start(service, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        await(new Callable<Boolean>() {
            public Boolean call() { return service.getStatus(uri) == CacheItem.CacheItemState.READY; }
        });

        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // The deleted broadcast carries the removed file's path in EXTRA_TO_PATH.
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DOWNLOAD_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillReportsIt() throws Exception {
        String uri = base + "remote.wav";
        File file = cachedCopy(uri);
        // The delete is accepted, then the service is destroyed at once; the file must still go
        // and the broadcast must still arrive.
        assertTrue(service.deleteCachedFile(uri));
        service.onDestroy();
        await(new Callable<Boolean>() {
            public Boolean call() { return last(AudioCacheService.BROADCAST_DOWNLOAD_DELETED) != null; }
        });

        assertFalse(file.exists());
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOAD_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void savedCacheLoadsBackAndKeepsReportingStatus() throws Exception {
        String uri = base + "remote.wav";
        // Position, state, path and downloaded flag are all set so each can be checked after
        // loading.
        service.setPositionAndStatus(uri, 1234, CacheItem.CacheItemState.PAUSED);
        service.setPath(uri, "/cache/remote.wav");
        service.setDownloaded(uri, true);
        start(service, new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "Audio193855_cache.dat"));
        await(new Callable<Boolean>() {
            public Boolean call() { return last(AudioCacheService.BROADCAST_CACHE_SAVED) != null; }
        });

        // A second instance loads the file the first one saved, so every field below must come
        // from that file.
        final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        start(next, new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "Audio193855_cache.dat"));
        await(new Callable<Boolean>() {
            public Boolean call() { return last(AudioCacheService.BROADCAST_CACHE_LOADED) != null; }
        });

        CacheItem item = next.getItem(uri);
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
        assertEquals(1234, item.position);
        assertEquals("/cache/remote.wav", item.path);
        assertTrue(item.downloaded);

        // SET_ITEM changes nothing; a status set on the loaded map is still broadcast.
        start(next, new Intent(AudioCacheService.ACTION_SET_ITEM).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(CacheItem.CacheItemState.PAUSED, next.getStatus(uri));
        // The broadcast is delivered only when the main looper idles, hence the idle before
        // reading statuses.
        next.setStatus(uri, CacheItem.CacheItemState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        // received is shared, so the list spans status broadcasts from both service instances for
        // this URI.
        assertEquals("[PAUSED, PLAYING]", statuses(uri).toString());
    }

    @Test
    public void switchCacheSavesTheCurrentFileBeforeLoadingTheNext() throws Exception {
        final String uri = base + "remote.wav";
        // Switching to the first file, adding an item, switching away and back shows the item
        // survives only if the first file was saved before the second was loaded.
        switchCache("Audio193855_cache.dat");
        service.setStatus(uri, CacheItem.CacheItemState.QUEUED);
        switchCache("Audio193857_cache.dat");
        // The second cache file never had the item.
        assertFalse(service.containsItem(uri));
        switchCache("Audio193855_cache.dat");
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getStatus(uri));
    }

    private void switchCache(final String filename) throws Exception {
        // A CACHE_LOADED broadcast for the same filename may already be in received from an
        // earlier switch, so only one arriving after this index counts.
        final int sent = received.size();
        service.switchCache(filename);
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent loaded = last(AudioCacheService.BROADCAST_CACHE_LOADED);
                // indexOf finds the very intent returned by last, so its position shows whether it
                // arrived after the switch.
                return received.indexOf(loaded) >= sent
                        && filename.equals(loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        });
    }

    /** Writes the track where the service caches the uri and records it as downloaded. */
    private File cachedCopy(String uri) throws IOException {
        // createPath gives where the service would cache the URI; its parent folder may not exist
        // yet, hence mkdirs.
        File file = new File(service.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        // Recording the path and the downloaded flag makes the service treat the written file as
        // its cached copy.
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        return file;
    }

    private static void start(AudioCacheService service, Intent intent) {
        // Flags 0 and start id 1 stand for a plain start; the idle then runs whatever the service
        // posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the workers the service started, as the system would: one instance each. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains every pending
        // start request.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!workers.containsKey(name)) {
                // Created once per class, as the system keeps one running instance of a service.
                workers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            workers.get(name).withIntent(intent).startCommand(0, workers.size());
        }
    }

    /** Waits for the condition, running the workers the service starts meanwhile. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries 10 ms apart, about five seconds of sleeping, with the main looper and
        // started workers run between checks.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
        }
        // Checked once more so a condition that never holds fails the test with an assertion.
        assertTrue(condition.call());
    }

    /**
     * Returns the latest broadcast with the action, or null when none has arrived, which the await
     * conditions test for.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                // The status arrives as a string extra, so the list's toString gives text like
                // "[QUEUED, DOWNLOADING]".
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }
}
