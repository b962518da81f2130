/*
 * Checks the Audio360549 screen through the base helpers: listing, controls, modes, track info, a
 * ringtone and sharing. Unlike its alarm-sound neighbours, this screen's sound choice 1 leads to a
 * ringtone. The info test removes the kept dialog between steps so that each step builds a new
 * dialog.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360549 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360549Test extends ScreenTestBase<Audio360549> {

    public Audio360549Test() {
        super(Audio360549.class);
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        assertListsTracksAndLeadsUp("Audio 360549", "Tone A", "Tone B", "Live One");
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        assertControlsActOnTheService("Tone A", "Tone B");
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndKeepThem() {
        assertModesAreSetAndKept();
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAStreamsStatus() throws Exception {
        // Without stubbed tags the tone shows the item's own title and description and no status
        // text.
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        // The stream's status dialog is opened while the local server answers normally.
        info = streamInfo("Live One");
        info.dismiss();
        screen.removeDialog(2);

        // Without its status page, the stream shows its title and description alone.
        statusCode = 404;
        // After the 404 the stream's dialog keeps its title and description and leaves the status
        // field empty.
        info = trackInfo(2);
        assertEquals("Live One", shown(info, R.id.title_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenStartsTheService() {
        // Choice 1 on row 1 must reach the service as TYPE_RINGTONE, with Tone B's file tone_b.wav
        // and this screen's playlist folder.
        Intent ringtone = setAsSound(1, 1);
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360549/playlist_827791_647284_360549", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // Row 2 is the stream, so the same choice is refused with the ringtone wording.
        assertSoundRefused(2, 1, "A live stream cannot be set as ringtone");
    }

    @Test
    public void shareSendsTheTracksText() {
        // Row 0 is shared as the listening text for Tone A.
        assertShares(0, "Listening to Tone A");
    }
}
