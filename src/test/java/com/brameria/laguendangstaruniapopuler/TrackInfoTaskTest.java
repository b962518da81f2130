/*
 * Tests the background track lookups. TrackInfoFetchTask reads a stream's /7.html status page from
 * a local HTTP server, and MetadataTask and AssetInfoTask read tags through Robolectric's
 * MediaMetadataRetriever shadow. Every listener appends to results, so each test checks the exact
 * order of callbacks, errors included. run() waits for the background work and then idles the main
 * looper, where the tasks deliver to their listeners.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Read by the server's handler on each request, so a test changes them between runs.
     */
    private int status;
    private String page;
    private final List<Object> results = new ArrayList<Object>();

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Errors are recorded as "url code", so an error and the result that follows it appear as two
     * entries.
     */
    private TrackInfoFetchTask.DownloadListener downloadListener() {
        return new TrackInfoFetchTask.DownloadListener() {
            @Override
            public void onResult(TrackInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String html, int code) {
                results.add(html + " " + code);
            }
        };
    }

    @Test
    public void streamStatusPageGivesTrackInfoAndFailuresGiveNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            status = 200;
            // Seven comma fields: 12 current, 1 online, 40 peak, 100 max and 9 unique listeners,
            // bitrate 128, and a title that keeps its own commas, "Artist - Song, Live".
            page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
            run(new TrackInfoFetchTask(results::add), stream);
            TrackInfo info = (TrackInfo) results.get(0);
            assertEquals("12 1 40 100 9 128 Artist - Song, Live", info.currentListeners + " " + info.online + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                    + info.bitrate + " " + info.getSongTitle());

            results.clear();
            // A 404, and then a page without the fields, each report an error and then a null
            // result.
            status = 404;
            run(new TrackInfoFetchTask(downloadListener()), stream);
            status = 200;
            page = "<html><body>Not here</body></html>";
            run(new TrackInfoFetchTask(downloadListener()), stream);
        }
        finally {
            server.stop(0);
        }
        // Runs after the server has stopped, so the connection fails.
        run(new TrackInfoFetchTask(downloadListener()), stream);
        // Each failure gives onError and then onResult(null): code 404 from the server, -3 for the
        // page without fields, -1 once nothing listens.
        assertEquals(Arrays.asList(stream + " 404", null, stream + " -3", null,
                stream + " -1", null), results);
    }

    private AssetFileDescriptor asset(File file, String title) throws Exception {
        // The descriptor covers bytes 0 to 4 of the file. Tags are registered for that same
        // descriptor and range, so this descriptor finds them; a null title leaves it untagged.
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        if (title != null) {
            DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 4);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        }
        return descriptor;
    }

    @Test
    public void fileTagsReachBothListenerForms() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4]);
        }
        String url = "http://host.invalid/song.mp3";
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skies");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // Reading bad.mp3 throws, so that lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host.invalid/bad.mp3"),
                new IllegalArgumentException());

        TrackInfoTask.Listener listener = results::add;
        run(new MetadataTask(listener), url);
        run(new AssetInfoTask(listener), asset(file, "Sun"));
        run(new MetadataTask(listener), "http://host.invalid/untagged.mp3");
        run(new MetadataTask(listener), "http://host.invalid/bad.mp3");
        // A file has no stream status: a tagged one gets empty info too.
        assertSame(TrackInfo.empty(), results.get(0));
        assertSame(TrackInfo.empty(), results.get(1));
        assertSame(TrackInfo.empty(), results.get(2));
        // A lookup that throws gives null, not empty info.
        assertNull(results.get(3));

        results.clear();
        // The same tasks given an ItemInfoCallback deliver TrackDetails built from the tags.
        ItemInfoCallback callback = results::add;
        run(new MetadataTask(callback), url);
        run(new AssetInfoTask(callback), asset(file, "Sun"));
        run(new AssetInfoTask(callback), asset(file, null));
        run(new MetadataTask(callback), "http://host.invalid/bad.mp3");
        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("Rain Skies 1999 Pop", details.title + " " + details.album + " " + details.year + " " + details.genre);
        assertEquals("Sun Ann", ((TrackDetails) results.get(1)).title + " " + ((TrackDetails) results.get(1)).artist);
        TrackDetails none = (TrackDetails) results.get(2);
        // The joined fields give "" only if each one is an empty string, because a null would add
        // "null"; so an untagged file gives empty strings throughout.
        assertEquals("", none.title + none.artist + none.album + none.year + none.genre + none.shoutcast + none.description);
        assertNull(results.get(3));
    }

    @Test
    public void cancelledTaskCallsNoListener() {
        TrackInfoTask.Listener listener = results::add;
        MetadataTask task = new MetadataTask(listener);
        // Runs the lookup at once; its result waits on the main looper as a late one would.
        task.executeOnExecutor(Runnable::run, "http://host.invalid/song.mp3");
        // Cancelling before the looper runs makes AsyncTask skip onPostExecute, so the queued
        // result reaches no listener.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.size());
    }
}
