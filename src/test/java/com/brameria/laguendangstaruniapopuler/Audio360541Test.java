/*
 * Runs the shared ScreenTestBase checks against Audio360541, then covers its own track info
 * dialog, including a stream whose status page fails. It also covers setting a tone as the alarm
 * sound and sharing.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360541 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360541Test extends ScreenTestBase<Audio360541> {

    public Audio360541Test() {
        super(Audio360541.class);
    }

    @Test
    public void listsItsTracksByTitle() {
        assertListsTracksAndLeadsUp("Audio 360541", "Tone A", "Tone B", "Local radio");
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        assertControlsActOnTheService("Tone A", "Tone B");
    }

    @Test
    public void shuffleAndRepeatSetTheServicesModesAndKeepThem() {
        assertModesAreSetAndKept();
    }

    @Test
    public void trackInfoShowsTheTrackAndTheStreamsStatus() throws Exception {
        // Row 1 is Tone B, a bundled file, so it has a description but no stream status.
        AlertDialog info = trackInfo(1);
        assertEquals("Tone B", shown(info, R.id.title_text));
        assertEquals("Half a second of E (660 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        info = streamInfo("Local radio");
        info.dismiss();
        screen.removeDialog(2);

        // A status page that cannot be had leaves the stream with its title and description only.
        statusCode = 404;
        info = trackInfo(2);
        assertEquals("Local radio", shown(info, R.id.title_text));
        // A stream with no status shows an empty Shoutcast line, the same as a file.
        assertEquals("", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
    }

    @Test
    public void setAsAlarmSoundAsksForThePermissionsThenStartsTheService() {
        Intent alarm = setAsSound(0, 3);
        assertEquals("tone_a.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360541/playlist_827791_647284_360541", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The type reaches the service as the RingtoneManager alarm constant.
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // Row 2, the live stream, is refused with the alarm wording.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(1, "Listening to Tone B");
    }
}
