/*
 * Checks the Audio360548 screen through the shared base helpers: track list, controls, modes,
 * track info, an alarm sound and sharing. The info test opens row 0's dialog, then the stream's
 * dialog, then the stream's dialog again after its status page fails. Before each new dialog it
 * removes the one the screen keeps.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360548 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360548Test extends ScreenTestBase<Audio360548> {

    public Audio360548Test() {
        super(Audio360548.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        assertListsTracksAndLeadsUp("Audio 360548", "Tone A", "Tone B", "Live One");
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
    public void trackInfoShowsATracksTextAndTheStreamsStatus() throws Exception {
        // No tags are stubbed, so the bundled tone shows the item's text, and the status field
        // stays empty.
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Dropping the dialog with id 2 means the next trackInfo call builds a new one instead of
        // reusing this one.
        screen.removeDialog(2);

        // The helper opens and checks the stream's status dialog while the server still answers
        // normally.
        info = streamInfo("Live One");
        info.dismiss();
        screen.removeDialog(2);

        // Without a status page the stream shows its title and description only.
        statusCode = 404;
        // With the status page at 404, the stream shows only its title and description.
        info = trackInfo(2);
        assertEquals("Live One", shown(info, R.id.title_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsAlarmAsksForThePermissionsThenStartsTheService() {
        // Choice 3 on row 1 sends Tone B, its playlist folder and TYPE_ALARM to the ringtone
        // service.
        Intent alarm = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360548/playlist_827791_647284_360548", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The stream on row 2 gets this refusal under the same choice.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
