/*
 * Drives one app screen under Robolectric the way a user reaches it. A local HTTP server answers
 * the remote playlist and the stream status page, the launcher's list is clicked to start the
 * screen, and started services are run by hand. The AudioService instance built here is both bound
 * to the screen and fed its start commands, so assertions read the very object the screen
 * controls. Subclasses pass their screen class and call settle() after each action, so queued
 * services and main-looper work finish before views are checked. The assert helpers bundle checks
 * that several screens share.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What every screen test shares: the screen opened from the launcher, a server on this machine
 * (127.0.0.1:18540) for the remote playlist and the streams' /7.html status page, the services the
 * screen starts run in turn, and the screen's rows, context menu and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends Activity> {

    /**
     * Package prefix with its trailing dot; joined to a class name it gives the preferences file
     * the screen writes, e.g. P + "AudioActivity".
     */
    static final String P = "com.brameria.laguendangstaruniapopuler.";

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Chooses which launcher row is clicked: the row at this class's index in
     * MainActivity.SCREENS.
     */
    private final Class<T> screenClass;
    HttpServer server;
    /** The HTTP status of the /7.html page; any other than 200 fails the stream lookup. */
    volatile int statusCode = 200;
    /**
     * Built directly rather than started, so the test holds the same instance the screen binds to
     * and sends commands to.
     */
    AudioService audioService;
    /**
     * Kept so close() can take the screen through pause, stop and destroy.
     */
    ActivityController<T> controller;
    T screen;
    /** Services the screen started that the test keeps for itself (SetRingtoneService). */
    final List<Intent> otherServices = new ArrayList<Intent>();

    ScreenTestBase(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromLauncher() throws Exception {
        // The handler answers every playlist request with a one-entry M3U: a live item titled
        // "Live One", length -1, pointing back at this same server.
        server = PlaylistManagerTest.serve(exchange -> {
            byte[] m3u = "#EXTINF:-1,Live One\nhttp://localhost:18540/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        // Reads statusCode per request on the server's thread, which is why that field is
        // volatile: a test can switch it between lookups without restarting the server. The body's
        // fields give 12 listeners, 9 unique and the song "Song", as streamInfo checks.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Every media source reports a length of 100000 ms, which the controls show as 1:40 (100
        // s).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100000, 100);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registers this instance's binder for the AudioService component, so when the screen
        // binds it gets this object and not a fresh service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of its content view; clicking the screen's index
        // makes the launcher start it.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screenClass));
        // The intent the launcher started, with any extras it added, opens the screen; setup()
        // takes it through create, start, resume and visible.
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Handles the services the screen started while coming up.
        settle();
    }

    @After
    public void close() {
        // Tearing the screen down may start or stop services, so settle() runs them before the
        // service and the server go away.
        controller.pause().stop().destroy();
        settle();
        audioService.onDestroy();
        server.stop(0);
        // Clears the data sources registered with Robolectric's media shadows so one test's
        // sources don't carry into the next.
        DataSource.reset();
    }

    /** Runs what the screen started (playlist manager requests, playback commands) until all is quiet. */
    @SuppressWarnings("unchecked")
    void settle() {
        // At most 20 rounds: each advances the main looper 200 ms, then takes one started service.
        // It returns as soon as none is queued, and any still queued after round 20 stay there.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            // Playlist manager classes are IntentServices found by name and run synchronously
            // through create, handleIntent and destroy, so their work is done before the next
            // round idles the looper.
            if (service.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(service), intent)
                            .create().handleIntent().destroy();
                }
                catch (ClassNotFoundException e) {
                    // A started class name that can't be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
            else if (service.equals(AudioService.class.getName())) {
                // Start commands go to the bound instance, with flags 0 and start id 1 every time.
                audioService.onStartCommand(intent, 0, 1);
            }
            else {
                // Anything else, e.g. SetRingtoneService, is only recorded for the test to
                // inspect.
                otherServices.add(intent);
            }
        }
    }

    /** Waits for a background lookup to hand its result to the main thread. */
    Dialog awaitDialog(Class<?> type) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 s in all. Idling the main looper lets a
        // posted result show its dialog, and the real sleep gives the background thread time. Only
        // a showing dialog of the given type counts, so an older dialog of another kind is passed
        // over.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row must be laid out: findViewHolderForAdapterPosition gives null for a position
        // with no bound holder, and this line then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu and picks the item of the given group. */
    void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the screen's context-menu creation for that row. Items are told
        // apart by group id, and the first item with the group is selected.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the context menu");
    }

    void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; setAsSound first errors
        // it, then allows it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The options menu, as the action bar holds it. */
    static Menu menuIn(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // Depth-first: the loop runs only while the view is a ViewGroup, so a leaf gives no
        // iterations. The first ActionMenuView found wins, and null comes back when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menuIn(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** The text a dialog shows in a view, "" where the view is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // GONE and INVISIBLE both give "", so a test can compare against an empty string for a
        // field the dialog chose not to show.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Dialog 2 for a row, looked up from its context menu. */
    AlertDialog trackInfo(int position) throws InterruptedException {
        // Group 6 is the track-info item; its lookup runs off the main thread, so the dialog is
        // polled for.
        contextMenu(position, 6);
        return (AlertDialog) awaitDialog(AlertDialog.class);
    }

    /** Dialog 2 for the stream (row 2): its title over the song, and its status, from its /7.html page. */
    AlertDialog streamInfo(String title) throws InterruptedException {
        AlertDialog info = trackInfo(2);
        assertEquals(title + "\n\nSong", shown(info, R.id.title_text));
        // 12 and 9 come from the first and fifth fields of the status page body served in
        // openFromLauncher.
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
        return info;
    }

    /** The screen's title and its rows' titles; Up leads back to the launcher. */
    void assertListsTracksAndLeadsUp(String title, String... rows) {
        // The title is read from the support action bar, so the screen must be an
        // AppCompatActivity.
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals(rows.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // Up is clicked as the home menu item, and the next started activity must be the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A tap on the first row plays it through AudioService, and the controls show it: its title,
     * the pause button, its time and the current-track icon. Pause, next, previous and the seek bar
     * then act on the service.
     */
    void assertControlsActOnTheService(String first, String second) {
        row(0).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 1:40 is the 100000 ms that every source reports, shown as minutes:seconds.
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon).getVisibility());
        // The other rows' icons are INVISIBLE, not GONE, so they keep their space in the layout.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.icon).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        settle();
        assertEquals(second, text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(first, text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) with 61000 ms; idling then runs
        // any posted seek and time update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Integer division: any position from 61000 to 61999 ms passes here, and 61 s shows as
        // 1:01.
        assertEquals(61, audioService.getPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));
    }

    /** The shuffle and repeat buttons and menu items set the service's modes; the preferences keep them. */
    void assertModesAreSetAndKept() {
        row(0).performClick();
        settle();
        // Starting from the modes the service holds here, one shuffle click turns shuffle on and
        // one repeat click repeats the current song; each click shows a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        // The screen stores each mode as its enum name under REPEAT_MODE and PLAYLIST_MODE in the
        // P + "AudioActivity" preferences.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    /**
     * Sets a row's track as a sound (the context menu's group): after the rationale the system
     * screen for changing settings, then the storage permission; gives what the screen started.
     */
    Intent setAsSound(int position, int group) {
        // Mounted storage and an errored write-settings op make the screen show a rationale first;
        // its positive button then sends the user to the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(position, group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result arrives, so when the screen checks again on RESULT_OK it goes
        // on to ask for storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set both in the shadow application and in the result array. settle() then
        // puts the ringtone service's start intent into otherServices.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // Exactly one, which assumes nothing else reached otherServices earlier in the same test.
        assertEquals(1, otherServices.size());
        Intent sound = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
        return sound;
    }

    /** A live stream can't be a sound: the toast says so and no service starts. */
    void assertSoundRefused(int position, int group, String toast) {
        // Counting first means services recorded earlier don't matter; settle() must still add
        // none.
        int started = otherServices.size();
        contextMenu(position, group);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(started, otherServices.size());
    }

    /** Share sends the row's track as text. */
    void assertShares(int position, String text) {
        // Group 4 is share; the row's text travels as EXTRA_TEXT of an ACTION_SEND intent.
        contextMenu(position, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
