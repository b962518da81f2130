/*
 * Robolectric tests that run FileDownloader, AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader against an HTTP server on a loopback port, and record each local broadcast
 * action they send. setUp starts the server and registers one receiver that appends short action
 * names to events. The tests call service methods directly, then idle the main looper through take
 * or await so that queued broadcasts are delivered, and compare the joined event sequence. The
 * slow endpoint blocks on the shared resume latch, so a download can be held mid-stream while a
 * cancel is sent.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The cache jobs: downloads through FileDownloader and AudioCacheService, delete, save and load. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Action and extra names are P plus a suffix; the receiver strips P back off so events read
     * like "FileDownloader.PROGRESS".
     */
    static final String P = "com.brameria.laguendangstaruniapopuler.";
    static final int MB = 1024 * 1024;

    HttpServer server;
    /**
     * Written on a server executor thread and read on the test thread, hence volatile.
     */
    volatile String accept;
    /**
     * Count of one: a single countDown releases every slow.mp3 handler, both waiting ones and
     * later ones; tearDown counts down so no handler thread stays blocked.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    final List<String> events = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    Context app;
    BroadcastReceiver receiver;
    ServiceController<AudioCacheService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler paused on resume does not
        // stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // a.mp3 sends 5 MB straight; slow.mp3 sends 6 MB, pausing after 3 MB; page.html sends 10
        // bytes typed text/html, which download marks unacceptable.
        server.createContext("/a.mp3", x -> send(x, "audio/mpeg", 5 * MB, 0));
        server.createContext("/slow.mp3", x -> send(x, "audio/mpeg", 6 * MB, 3 * MB));
        server.createContext("/page.html", x -> send(x, "text/html", 10, 0));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : "FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.DOWNLOADED FileDownloader.CANCELLED FileDownloader.ERROR AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.SAVED AudioCache.LOADED".split(" ")) {
            // For example "FileDownloader.PROGRESS" becomes P +
            // "FileDownloader.broadcast.PROGRESS"; each name holds one dot, so one replacement is
            // made.
            filter.addAction(P + a.replace(".", ".broadcast."));
        }
        // A filter matches an intent only if it lists all of that intent's categories, so
        // broadcasts carrying CATEGORY_DEFAULT need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reverses the mapping in setUp; this only runs when the main looper is idled, so
                // events grows only inside take or await.
                events.add(intent.getAction().substring(P.length()).replace(".broadcast", ""));
                // Kept in arrival order, so errors.get(0) belongs to the first failing download.
                if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton that outlives the test: leave no receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only the tests that build AudioCacheService set service.
        if (service != null) service.destroy();
        // Frees any slow.mp3 handler still waiting, so stop is not held up by it.
        resume.countDown();
        server.stop(0);
    }

    // Serves length bytes; after pauseAt bytes it waits until the test lets it go on.
    void send(HttpExchange x, String type, int length, int pauseAt) throws IOException {
        // Keeps the Accept header of the latest request for tests to check.
        accept = x.getRequestHeaders().getFirst("Accept");
        x.getResponseHeaders().set("Content-Type", type);
        // A fixed length makes the server send Content-Length; the body is all zero bytes.
        x.sendResponseHeaders(200, length);
        OutputStream out = x.getResponseBody();
        byte[] body = new byte[length];
        if (pauseAt > 0) {
            out.write(body, 0, pauseAt);
            out.flush();
            // On interrupt the rest is never written, leaving the response short.
            try { resume.await(); } catch (InterruptedException e) { return; }
        }
        // With pauseAt 0 this writes the whole body; for slow.mp3 it writes the last 6 MB - 3 MB =
        // 3 MB.
        out.write(body, pauseAt, length - pauseAt);
        out.close();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent download(String path, File to, boolean overwrite) {
        return new Intent().putExtra(P + "extra.FROM_URI", url(path)).putExtra(P + "extra.TO_PATH", to.getPath())
                .putExtra(P + "extra.OVERWRITE", overwrite)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    // Delivers the local broadcasts until the event has come.
    void await(String event) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper every 10 ms so broadcasts posted from
        // other threads arrive; an event already in events passes at once.
        for (long end = System.currentTimeMillis() + 10000; !events.contains(event) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The message shows the events seen so far when the wait times out.
        assertTrue(event + " in " + events, events.contains(event));
    }

    /**
     * Idles first so pending broadcasts are counted, then clears, so each assertion sees only the
     * events since the previous take.
     */
    String take() {
        ShadowLooper.idleMainLooper();
        String taken = String.join(" ", events);
        events.clear();
        return taken;
    }

    @Test
    public void fileDownloaderDownloadsKeepsRefusesAndCancels() throws Exception {
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class).create().get();
        File file = new File(app.getFilesDir(), "a.mp3");

        // The 5 MB body is expected to produce exactly two PROGRESS broadcasts.
        fd.onHandleIntent(download("/a.mp3", file, true));
        assertEquals("FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.PROGRESS FileDownloader.DOWNLOADED", take());
        assertEquals(5 * MB, file.length());

        // Truncates the file to zero bytes; with overwrite false the expected result is DOWNLOADED
        // alone and the length stays 0, so the existing file is kept.
        new FileOutputStream(file).close();
        fd.onHandleIntent(download("/a.mp3", file, false));
        assertEquals("FileDownloader.DOWNLOADED", take());
        assertEquals(0, file.length());

        // No context matches /missing.mp3, so the server answers 404; page.html succeeds over HTTP
        // but its text/html type is in the unacceptable list.
        fd.onHandleIntent(download("/missing.mp3", file, true));
        fd.onHandleIntent(download("/page.html", file, true));
        assertEquals("FileDownloader.DOWNLOADING FileDownloader.ERROR FileDownloader.DOWNLOADING FileDownloader.ERROR", take());
        assertTrue(errors.get(0).contains("404") && errors.get(1).contains("text/html"));

        // Runs on its own thread because the handler blocks until resume is released.
        Thread worker = new Thread(() -> fd.onHandleIntent(download("/slow.mp3", file, true)));
        worker.start();
        // The first PROGRESS means the first 3 MB have arrived and the server is paused.
        await("FileDownloader.PROGRESS");
        // The cancel goes in through onStartCommand while the worker thread is still inside
        // onHandleIntent.
        fd.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("/slow.mp3")), 0, 2);
        // Lets the server finish, so the worker's read can end.
        resume.countDown();
        worker.join(10000);
        String cancelled = take();
        assertTrue(cancelled, cancelled.contains("FileDownloader.CANCELLED") && !cancelled.contains("DOWNLOADED"));
        // Only part of the 6 MB body reached the file.
        assertTrue(file.length() < 6 * MB);
    }

    @Test
    public void aCancelLeavesTheQueuedDownloadsToRun() throws Exception {
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        FileDownloader fd = downloader.get();
        // Both downloads go through onStartCommand, so the service's worker handles them in turn
        // while the test thread stays free.
        fd.onStartCommand(download("/slow.mp3", new File(app.getFilesDir(), "slow.mp3"), true), 0, 1);
        fd.onStartCommand(download("/a.mp3", new File(app.getFilesDir(), "a.mp3"), true), 0, 2);
        await("FileDownloader.PROGRESS");
        fd.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("/slow.mp3")), 0, 3);
        // The system destroys a service that stopped itself.
        if (shadowOf(fd).isStoppedBySelf()) downloader.destroy();
        resume.countDown();
        await("FileDownloader.DOWNLOADED");
        // Waits for the cancel request too, which is queued behind the downloads.
        shadowOf((Looper) ReflectionHelpers.getField(fd, "mServiceLooper")).idle();
        // The expected tail has two CANCELLED and then the full a.mp3 run, so the download queued
        // behind the cancelled one still completes.
        assertTrue(take().endsWith("FileDownloader.CANCELLED FileDownloader.CANCELLED FileDownloader.DOWNLOADING "
                + "FileDownloader.PROGRESS FileDownloader.PROGRESS FileDownloader.DOWNLOADED"));
        downloader.destroy();
    }

    @Test
    public void serviceDownloadsIntoCacheAndDeletes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService acs = (service = Robolectric.buildService(AudioCacheService.class).create()).get();
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class).create().get();
        String url = url("/a.mp3");
        Intent start = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);

        acs.onStartCommand(start, 0, 1);
        // The download intent that AudioCacheService started is recorded by Robolectric rather
        // than run, so the test passes it to onHandleIntent itself.
        fd.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(take().endsWith("FileDownloader.DOWNLOADED AudioCache.DOWNLOADED"));
        File file = new File(acs.cacheMap.buildPath(url));
        assertEquals(file.getPath(), acs.getPath(url));
        // Shows the Accept header the downloader sent for a cache download.
        assertEquals("audio/*", accept);
        assertEquals(5 * MB, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(url).status);
        assertTrue(acs.getItem(url).pinned);

        // Repeating the same start intent must report ALREADY_IN_CACHE and start no new service.
        acs.onStartCommand(start, 0, 2);
        assertEquals("AudioCache.ALREADY_IN_CACHE", take());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Nothing is downloading, so the service stays out of the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());

        acs.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 3);
        // Uses await rather than take, so a DELETED broadcast posted from another thread is still
        // seen.
        await("AudioCache.DELETED");
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
    }

    // Runs the cache file service that AudioCacheService started last.
    void runStarted() {
        // Pops the oldest recorded started-service intent and picks the class by the suffix of its
        // component name.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent.getComponent().getClassName().endsWith("Saver")) {
            // Built with the intent, then handled directly on this thread, so the file work
            // finishes before the next line runs.
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
    }

    @Test
    public void cacheFilesSaveLoadAndMerge() throws Exception {
        AudioCacheService acs = (service = Robolectric.buildService(AudioCacheService.class).create()).get();
        // A separate map holding one queued item, written straight to the second cache file.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setStatus("http://h/old.mp3", CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app.getFileStreamPath("Audio360540_cache.dat"), screen);

        acs.switchFile("audio_cache.dat");
        acs.mergeCache("Audio360540_cache.dat");
        // Runs the two file services started by the switch and the merge, in the order they were
        // started.
        runStarted();
        runStarted();
        await("AudioCache.LOADED");
        assertTrue(acs.isTracked("http://h/old.mp3"));

        acs.setStatus("http://h/new.mp3", CacheItem.Status.DOWNLOADED);
        acs.setPinned("http://h/new.mp3", true);
        acs.setProgress("http://h/new.mp3", 40);
        acs.cacheMap.setPath("http://h/new.mp3", "/x/new.mp3");
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStarted();
        await("AudioCache.SAVED");

        // Clears the in-memory cache, so the next check can only pass if the item is read back
        // from the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        acs.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
        runStarted();
        CacheItem loaded = AudioCacheService.getCache("audio_cache.dat").get("http://h/new.mp3");
        // Path, status, pin and progress must all come back from the file unchanged.
        assertEquals("/x/new.mp3 DOWNLOADED true 40", loaded.path + " " + loaded.status + " " + loaded.pinned + " " + loaded.progress);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isTracked("http://h/old.mp3"));
        // Cleared so that await needs a fresh LOADED from this load, not the one from the earlier
        // merge.
        events.clear();
        await("AudioCache.LOADED");
        // The merged file is deleted by a background task.
        File merged = app.getFileStreamPath("Audio360540_cache.dat");
        // Polls up to 100 × 20 ms = 2 seconds for the background delete.
        for (int i = 0; i < 100 && merged.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(merged.exists());
    }
}
