/*
 * Checks the Audio360553 screen through the shared helpers: list, controls, modes, track info, a
 * notification sound and sharing. On this screen choice 2 leads to a notification sound. The info
 * test checks a tone, then the stream with and without its status page. Between dialogs it removes
 * the one the screen keeps under id 2.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360553 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360553Test extends ScreenTestBase<Audio360553> {

    public Audio360553Test() {
        super(Audio360553.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        assertListsTracksAndLeadsUp("Audio 360553", "Tone A", "Tone B", "Live radio");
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
    public void trackInfoShowsTheTrackAndTheStreamsStatusOrTheStreamAloneWithoutIt() throws Exception {
        // Without stubbed tags the tone shows the item's title and description, and being a file
        // it has no status text.
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2);

        // The stream's dialog is checked by the helper while its status page is served normally.
        info = streamInfo("Live radio");
        info.dismiss();
        screen.removeDialog(2);

        // Without a status page the stream's dialog shows its title and description only.
        statusCode = 404;
        // With the status page at 404, the stream's dialog keeps the item's title and description
        // and an empty status field.
        info = trackInfo(2);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aNotificationSoundAsksForThePermissionsThenStartsTheService() {
        // Choice 2 on row 1 must reach the service as TYPE_NOTIFICATION, with tone_b.wav and this
        // screen's playlist folder.
        Intent sound = setAsSound(1, 2);
        assertEquals("tone_b.wav", ((AudioItem) sound.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360553/playlist_827791_647284_360553", sound.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The stream on row 2 is refused with the notification wording.
        assertSoundRefused(2, 2, "A live stream cannot be set as notification sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
