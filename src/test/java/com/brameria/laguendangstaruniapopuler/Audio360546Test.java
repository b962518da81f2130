package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio360546 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360546Test extends ScreenTestBase<Audio360546> {

    public Audio360546Test() {
        super(Audio360546.class);
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Audio 360546", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Tone A", "Tone B", "Local radio"};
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.icon).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle();
        assertEquals("Tone B", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61, audioService.getPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheServicesModesAndKeepThem() {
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
        android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAStreamsStatus() throws Exception {
        contextMenu(0, 6);
        AlertDialog info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of A (440 Hz).", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        contextMenu(2, 6);
        info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Local radio\n\nSong", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("Stream is online\nListeners: 12 (9 unique)"));
        info.dismiss();
        screen.removeDialog(2);

        // A status page that cannot be had leaves the stream's title and description only.
        statusCode = 404;
        contextMenu(2, 6);
        info = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals("Local radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A live stream served on this machine.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsAlarmAsksForThePermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, 3);
        // First the system screen for changing settings, after the rationale.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(1, otherServices.size());
        Intent alarm = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), alarm.getComponent().getClassName());
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360546/playlist_827791_647284_360546", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        // A live stream is refused.
        contextMenu(2, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, otherServices.size());
    }

    @Test
    public void shareSendsTheTracksText() {
        contextMenu(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
