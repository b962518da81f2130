/*
 * Checks the Audio360546 screen: the track list, playback controls, shuffle and repeat modes,
 * track info, setting an alarm sound and sharing. Rows 0 and 1 are bundled tones and row 2 is the
 * live stream on this machine. The info test registers no tags, so bundled files show the item's
 * own text. Between dialogs it removes the kept dialog.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;

/** Audio360546 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360546Test extends ScreenTestBase<Audio360546> {

    public Audio360546Test() {
        super(Audio360546.class);
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        assertListsTracksAndLeadsUp("Audio 360546", "Tone A", "Tone B", "Local radio");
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
    public void trackInfoShowsTitleDescriptionAndAStreamsStatus() throws Exception {
        // No metadata is registered, so row 0 shows the item's title and description, and the
        // status field is empty because the file is not a stream.
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        // The stream's dialog is only opened and checked by the helper, then closed.
        info = streamInfo("Local radio");
        info.dismiss();
        screen.removeDialog(2);

        // A status page that cannot be had leaves the stream's title and description only.
        statusCode = 404;
        // The local server answers the status request with 404. The stream keeps its title and
        // description and gets no status text.
        info = trackInfo(2);
        assertEquals("Local radio", shown(info, R.id.title_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsAlarmAsksForThePermissionsThenStartsTheService() {
        // Choice 3 on row 1 must reach the service as TYPE_ALARM, with Tone B's file and this
        // screen's playlist folder.
        Intent alarm = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360546/playlist_827791_647284_360546", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The stream on row 2 is refused for the same choice, with this message.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
