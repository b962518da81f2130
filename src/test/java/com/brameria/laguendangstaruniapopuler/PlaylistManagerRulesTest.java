/*
 * Checks the load and expand rules on Audio360540_PlaylistManager, the screen "40", using the
 * static helpers of PlaylistManagerTest. Load must report a missing file, a stale file, an
 * unreadable file and an empty name. Expand must read a PLS answer, report a 404, and report a
 * cancel that arrives during the request. The remote playlist is served on the fixed port by
 * serve(), and each server is stopped before the next one starts.
 */
package com.brameria.laguendangstaruniapopuler;

import static com.brameria.laguendangstaruniapopuler.PlaylistManagerTest.controller;
import static com.brameria.laguendangstaruniapopuler.PlaylistManagerTest.expandRequest;
import static com.brameria.laguendangstaruniapopuler.PlaylistManagerTest.handle;
import static com.brameria.laguendangstaruniapopuler.PlaylistManagerTest.request;
import static com.brameria.laguendangstaruniapopuler.PlaylistManagerTest.serve;
import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The load and expand rules that every PlaylistManager shares, on Audio360540's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loadTellsAMissingAStaleAnUnreadableFileAndAnEmptyName() throws Exception {
        // Results read "NAME" or "NAME STATUS", taken from each broadcast's STATUS extra.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle("40", request("40", "LOAD", "missing.json")).toString());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio360540", null);
        // Saves an empty playlist under old.json.
        new Playlist.PlaylistLoader(builder.build()).save(app, "old.json");
        // Sets the file 25 hours back, so a LOAD request reports it STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle("40", request("40", "LOAD", "old.json")).toString());
        // The request built by createLoadIntent loads the same 25-hour-old file.
        assertEquals("[PLAYLIST_LOADED]", handle("40", Audio360540_PlaylistManager.createLoadIntent(app, "old.json")).toString());

        FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Valid JSON, but tracks holds a number, so loading reports ERROR_LOADING.
        out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle("40", request("40", "LOAD", "bad.json")).toString());
        // An empty name yields an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR ERROR_LOADING]", handle("40", request("40", "LOAD", "")).toString());
    }

    @Test
    public void expandReadsAPlsAndReportsAFailedAndACancelledRemotePlaylist() throws Exception {
        // An empty current playlist, which the expand fills from the screen's arrays and the
        // remote entry.
        Audio360540_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio360540", null).build());
        HttpServer server = serve(exchange -> {
            // A PLS answer with one entry titled Radio A.
            byte[] pls = "[playlist]\nFile1=http://localhost:18540/a\nTitle1=Radio A\nLength1=-1\nNumberOfEntries=1\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, pls.length);
            exchange.getResponseBody().write(pls);
            exchange.close();
        });
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle("40", expandRequest("40", "p.json")).toString());
        // The two bundled tones come first, then the stream from the PLS with its Title1.
        assertEquals("Audio360540 null SEQUENTIAL OFF, ASSET tone_a.wav Tone A, ASSET tone_b.wav Tone B, STREAM http://localhost:18540/a Radio A",
                PlaylistManagerTest.describe(Audio360540_PlaylistManager.getCurrentPlaylist()));
        server.stop(0);

        // Deletes the file the first expand saved, so the cancelled run can be shown not to create
        // it.
        app.deleteFile("p.json");
        server = serve(exchange -> {
            // A 404 with no body, which expand reports as ERROR_EXPANDING.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertEquals("[ERROR ERROR_EXPANDING]", handle("40", expandRequest("40", "p.json")).toString());
        server.stop(0);

        // The controller is built before the server, so the server's handler can send the cancel
        // to this service.
        final IntentServiceController<? extends IntentService> controller = controller("40", expandRequest("40", "p.json"));
        server = serve(exchange -> {
            // The cancel arrives while the manager waits for the answer, and the exchange is then
            // closed without a response.
            controller.get().onStartCommand(new Intent(Audio360540_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 2);
            exchange.close();
        });
        try {
            assertEquals("[ERROR CANCELLED_EXPANDING]", handle("40", controller).toString());
            // A cancelled expand saves no file.
            assertEquals(false, app.getFileStreamPath("p.json").exists());
        }
        finally {
            server.stop(0);
        }
    }
}
