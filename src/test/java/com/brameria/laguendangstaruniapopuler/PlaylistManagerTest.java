/*
 * Runs the same checks against each screen's PlaylistManager, named by a two-digit suffix: "40"
 * stands for Audio360540_PlaylistManager. Each manager class is looked up by name, and its static
 * methods are called by reflection through call(). handle() runs one request through an
 * IntentServiceController and collects the manager's broadcasts as "NAME" or "NAME STATUS".
 * serve() answers the remote playlist request on a fixed port. The static helpers are shared with
 * PlaylistManagerRulesTest.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Each screen's PlaylistManager expands, saves and loads its screen's playlist, and reports a cancelled expand once. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String PKG = "com.brameria.laguendangstaruniapopuler.";
    static final String E = PKG + "PlaylistManager.extra.";
    /**
     * Broadcast names listened for; each is appended to the manager's prefix plus "broadcast.".
     */
    static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /**
     * The name shows the class under test, such as Audio360540_PlaylistManager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3605{0}_PlaylistManager")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : "40 41 43 44 45 46 48 49 51 53 54 55 56 57".split(" ")) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    /** Answers Audio360540's remote playlist entry, which names this port. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // A fixed port, because the remote entry names it. Only one server can hold the port at a
        // time, so every test stops its server in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18540), 0);
        server.createContext("/Audio360540.m3u", handler);
        server.start();
        return server;
    }

    /**
     * Calls the first declared method with this name and argument count on a null target, so the
     * method must be static. setAccessible lets private methods be called, and overloads are told
     * apart only by their argument count.
     */
    static Object call(String screen, String method, Object... args) throws Exception {
        for (Method m : Class.forName(PKG + "Audio3605" + screen + "_PlaylistManager").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Intent request(String screen, String action, String filename) throws Exception {
        // The action is the manager's prefix + "action." + name, with the file name as an extra.
        return new Intent(call(screen, "getActionPrefix") + "action." + action).putExtra(E + "FILENAME", filename);
    }

    static Intent expandRequest(String screen, String filename) throws Exception {
        // Expand needs the four array resource ids of the screen's tracks and saves the result
        // afterwards.
        Intent intent = request(screen, "EXPAND", filename).putExtra(E + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(E + extras[i], trackArray(screen, arrays[i]));
        }
        return intent;
    }

    /** The id of a screen's track array: files, titles, descriptions or types. */
    static int trackArray(String screen, String name) throws Exception {
        // Reads the R.array field by name, for example Audio360540_track_files.
        return R.array.class.getField("Audio3605" + screen + "_track_" + name).getInt(null);
    }

    static IntentServiceController<? extends IntentService> controller(String screen, Intent intent) throws Exception {
        Class<? extends IntentService> manager = Class.forName(PKG + "Audio3605" + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
        // Only created here; handle() runs it later, so a test can call onStartCommand on the
        // service before the request is handled.
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /** Runs the request; the manager's broadcasts come back as "NAME" or "NAME STATUS". */
    static List<String> handle(String screen, IntentServiceController<? extends IntentService> controller) throws Exception {
        final String prefix = call(screen, "getActionPrefix") + "broadcast.";
        final List<String> broadcasts = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(prefix + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // STATUS is optional and is appended only when present.
                String status = intent.getStringExtra(E + "STATUS");
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcaster.registerReceiver(receiver, filter);
        // handleIntent runs the request on this thread. Idling the main looper then delivers the
        // queued local broadcasts before the receiver is unregistered.
        controller.handleIntent();
        ShadowLooper.idleMainLooper();
        broadcaster.unregisterReceiver(receiver);
        controller.destroy();
        return broadcasts;
    }

    static List<String> handle(String screen, Intent intent) throws Exception {
        return handle(screen, controller(screen, intent));
    }

    static String describe(Playlist playlist) {
        // Produces "id folder shuffle repeat" followed by ", TYPE url title" for each track.
        StringBuilder text = new StringBuilder(playlist.id + " " + playlist.folder + " "
                + playlist.shuffleMode + " " + playlist.repeatMode);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(", ").append(item.type).append(' ').append(item.url).append(' ').append(item.title);
        }
        return text.toString();
    }

    @Test
    public void expandSavesTheScreensPlaylistAndLoadGivesItBack() throws Exception {
        HttpServer server = serve(exchange -> {
            byte[] m3u = "#EXTM3U\n#EXTINF:-1,Local One\none\nhttp://localhost:18540/two\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        try {
            Context app = RuntimeEnvironment.getApplication();
            String file = "Audio3605" + screen + "_playlist.json";
            // A shell that holds only the screen's id and folder, with no tracks.
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
            shell.id = PKG + "Audio3605" + screen;
            shell.folder = "Audio3605" + screen + "/playlist_827791_647284_3605" + screen;
            call(screen, "setCurrentPlaylist", shell.build());

            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(screen, expandRequest(screen, file)).toString());
            Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist");
            // Changes the modes after the expand, so the SAVE below must write them and the LOAD
            // must bring them back.
            expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertEquals("[PLAYLIST_SAVED]", handle(screen, request(screen, "SAVE", file)).toString());
            assertEquals("[PLAYLIST_LOADED]", handle(screen, request(screen, "LOAD", file)).toString());

            Playlist loaded = (Playlist) call(screen, "getCurrentPlaylist");
            // Loading replaces the current playlist with a new object.
            assertNotSame(expanded, loaded);
            String tones = shell.id + " " + shell.folder + " SHUFFLE ALL_TRACKS, ASSET tone_a.wav Tone A, ASSET tone_b.wav Tone B";
            if (screen.equals("40")) {
                assertEquals(tones + ", STREAM http://localhost:18540/one Local One, STREAM http://localhost:18540/two Local radio",
                        describe(loaded));
            }
            else {
                // The other screens' third track is the stream their arrays give.
                String[] stream = new String[3];
                String[] arrays = {"types", "files", "titles"};
                for (int i = 0; i < 3; i++) {
                    // Element 2 of each array is the screen's third track.
                    stream[i] = app.getResources().getStringArray(trackArray(screen, arrays[i]))[2];
                }
                // The type is upper-cased to match how the track type prints in describe().
                assertEquals(tones + ", " + stream[0].toUpperCase() + " " + stream[1] + " " + stream[2], describe(loaded));
            }
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = PKG + "Audio3605" + screen;
        call(screen, "setCurrentPlaylist", shell.build());
        // An expand with an empty file name, created but not yet run; the cancel is sent to the
        // service before the expand is handled.
        IntentServiceController<? extends IntentService> manager = controller(screen, expandRequest(screen, ""));
        manager.get().onStartCommand(request(screen, "CANCEL", null), 0, 1);
        // The expand that follows the cancel produces exactly one broadcast.
        assertEquals(1, handle(screen, manager).size());
        // The manager's status stays CANCELLED_EXPANDING after the request.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(screen, "getStatus", app));
    }
}
