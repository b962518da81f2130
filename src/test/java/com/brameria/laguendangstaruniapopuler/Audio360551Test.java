/*
 * Checks the Audio360551 screen: the track list, playback controls, modes, the track info dialog
 * with partial tags, a ringtone and sharing. The modes test adds one more repeat tap after the
 * shared helper. The info test then tells two failures apart. A status page the server refuses
 * leaves lastBadHtml unset, while the neighbouring screens record a server that does not answer.
 * Rows 0 and 1 are bundled tones and row 2 is the stream.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio360551 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360551Test extends ScreenTestBase<Audio360551> {

    /**
     * Gives the base the screen class to open before each test.
     */
    public Audio360551Test() {
        super(Audio360551.class);
    }

    @Test
    public void listsItsTracksByTitle() {
        assertListsTracksAndLeadsUp("Audio 360551", "Tone A", "Tone B", "Live stream");
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        assertControlsActOnTheService("Tone A", "Tone B");
    }

    @Test
    public void shuffleAndRepeatSetTheServicesModesAndKeepThem() {
        assertModesAreSetAndKept();
        // The helper's taps must leave repeat in the state that one more tap turns off, so
        // changing those taps changes this expected toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // Only an artist tag is registered for every bundled file read through a descriptor.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        AlertDialog info = trackInfo(0);
        // With no title or album tag, the title is the item's own and the album field is empty.
        // The artist comes from the tag and the description stays.
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("The Tones", shown(info, R.id.artist_text));
        assertEquals("", shown(info, R.id.album_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Robolectric prepares a kept dialog only when it creates it, so this one is dropped.
        screen.removeDialog(2);

        info = streamInfo("Live stream");
        info.dismiss();
        screen.removeDialog(2);

        // A status page the server refuses: the title and description only, and the stream is
        // not marked as failed, since the server answered.
        statusCode = 404;
        // The server answers with 404, which counts as an answer, not a failure to connect.
        info = trackInfo(2);
        assertEquals("Live stream", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        // lastBadHtml is still null because only a server that does not answer gets recorded.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenStartsTheService() {
        // Choice 1 on row 1 sends Tone B, its playlist folder and TYPE_RINGTONE to the service.
        Intent ringtone = setAsSound(1, 1);
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360551/playlist_827791_647284_360551", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The stream on row 2 is refused with the ringtone message.
        assertSoundRefused(2, 1, "A live stream cannot be set as ringtone");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
