package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio360540 opened from the launcher, its playlist expanded from a server on this machine. */
public class Audio360540Test extends ScreenTestBase<Audio360540> {

    public Audio360540Test() {
        super(Audio360540.class);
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
