package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio360540 opened from the launcher, its playlist expanded from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio360540Test {

    private static final String P = "com.brameria.laguendangstaruniapopuler.";

    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audioService;
    private ActivityController<Audio360540> controller;
    private Audio360540 screen;
    /** Services the screen started that the test keeps for itself (SetRingtoneService). */
    private final List<Intent> otherServices = new ArrayList<Intent>();

    @Before
    public void openFromLauncher() throws Exception {
        server = PlaylistManagerTest.serve(exchange -> {
            byte[] m3u = "#EXTINF:-1,Live One\nhttp://localhost:18540/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100000, 100);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        controller = Robolectric.buildActivity(Audio360540.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        settle();
        audioService.onDestroy();
        server.stop(0);
    }

    /** Runs what the screen started (playlist manager requests, playback commands) until all is quiet. */
    private void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio360540_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio360540_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
            else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
            else {
                otherServices.add(intent);
            }
        }
    }

    /** Waits for a background lookup to hand its result to the main thread. */
    private Dialog awaitDialog(Class<?> type) throws InterruptedException {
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

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu and picks the item of the given group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the context menu");
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The options menu, as the action bar holds it. */
    private static Menu menuIn(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menuIn(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Audio 360540", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Tone A", "Tone B", "Live One"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // Up leads back to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        row(0).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.icon).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle();
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Playing on from 61 s.
        assertTrue(audioService.getPosition() / 1000 == 61);
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndKeepThem() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleKeepsTheListsOrderAndNextPlaysEachTrackOnce() {
        row(0).performClick();
        settle();
        String[] titles = {"Tone A", "Tone B", "Live One"};
        for (int round = 0; round < 5; round++) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
            }
            java.util.Set<String> played = new java.util.HashSet<String>();
            played.add(text(R.id.track_title));
            for (int i = 1; i < titles.length; i++) {
                screen.findViewById(R.id.next).performClick();
                settle();
                played.add(text(R.id.track_title));
            }
            assertEquals(titles.length, played.size());
            for (int i = 0; i < titles.length; i++) {
                row(i).performClick();
                settle();
                assertEquals(titles[i], text(R.id.track_title));
            }
            screen.findViewById(R.id.indicator_shuffle).performClick();
            row(0).performClick();
            settle();
            assertEquals("Tone A", text(R.id.track_title));
            screen.findViewById(R.id.next).performClick();
            settle();
            assertEquals("Tone B", text(R.id.track_title));
        }
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAStreamsStatus() throws Exception {
        // Every bundled file carries a title tag; a file still has no stream status.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        contextMenu(0, 6);
        android.support.v7.app.AlertDialog info = (android.support.v7.app.AlertDialog) awaitDialog(android.support.v7.app.AlertDialog.class);
        DataSource.reset();
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of A (440 Hz).", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        contextMenu(2, 6);
        info = (android.support.v7.app.AlertDialog) awaitDialog(android.support.v7.app.AlertDialog.class);
        assertEquals("Live One\n\nSong", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("Stream is online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, 1);
        // First the system screen for changing settings, after the rationale.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(1, otherServices.size());
        Intent ringtone = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360540/playlist_827791_647284_360540", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

        // A live stream is refused.
        contextMenu(2, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, otherServices.size());
    }

    @Test
    public void shareSendsTheTrackAndRefreshExpandsWithTheSpinner() {
        contextMenu(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        MenuItem refresh = menuIn(screen.getWindow().getDecorView()).findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
