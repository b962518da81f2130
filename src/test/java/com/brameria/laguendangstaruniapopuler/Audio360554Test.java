/*
 * Checks the Audio360554 screen through the base helpers: list, controls, modes, track info, an
 * alarm sound and sharing. Its info test fails the status page with 503 instead of 404 and expects
 * the same fallback. Its share test uses the second tone.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360554 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360554Test extends ScreenTestBase<Audio360554> {

    public Audio360554Test() {
        super(Audio360554.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        assertListsTracksAndLeadsUp("Audio 360554", "Tone A", "Tone B", "Local live stream");
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        assertControlsActOnTheService("Tone A", "Tone B");
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModesAndKeepThem() {
        assertModesAreSetAndKept();
    }

    @Test
    public void trackInfoShowsATonesTextAndTheStreamsStatus() throws Exception {
        // No tags are stubbed, so row 0 shows the item's own text with no status line.
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2);

        // The helper checks the stream's status dialog while the server answers normally, then the
        // kept dialog is removed.
        info = streamInfo("Local live stream");
        info.dismiss();
        screen.removeDialog(2);

        // Without a status page the stream shows its title and description only.
        statusCode = 503;
        // A 503 from the status page gives the same result as a 404: title and description only.
        info = trackInfo(2);
        assertEquals("Local live stream", shown(info, R.id.title_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsAlarmAsksForThePermissionsThenStartsTheService() {
        // Choice 3 on row 1 sends Tone B, its folder and TYPE_ALARM to the service.
        Intent alarm = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360554/playlist_827791_647284_360554", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The stream on row 2 is refused with the alarm message.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        // Shares row 1, so the text names Tone B.
        assertShares(1, "Listening to Tone B");
    }
}
