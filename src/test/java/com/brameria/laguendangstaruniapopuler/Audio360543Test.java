/*
 * Checks the Audio360543 screen through the helpers it inherits from ScreenTestBase: the track
 * list, playback controls, shuffle and repeat, the track info dialog, setting a sound and sharing.
 * Rows are picked by index. Rows 0 and 1 are the bundled tones and row 2 is the live stream served
 * on this machine. Only the track info test stubs Robolectric's metadata retriever and the local
 * status page. Between dialogs it removes the screen's kept dialog so that each request builds a
 * new one.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio360543 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360543Test extends ScreenTestBase<Audio360543> {

    /**
     * Passes the screen class to the base, which opens that screen before every test.
     */
    public Audio360543Test() {
        super(Audio360543.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        assertListsTracksAndLeadsUp("Audio 360543", "Tone A", "Tone B", "Live on this machine");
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
    public void trackInfoShowsAFilesTagsAndAStreamsStatus() throws Exception {
        // Every file descriptor the screen opens maps to the data source key "bundled", so the
        // tags added below apply to whichever bundled tone it reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        DataSource source = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AlertDialog info = trackInfo(0);
        // This screen shows a file's tags in place of the item's title and description.
        assertEquals("Tagged A", shown(info, R.id.title_text));
        assertEquals("Ann", shown(info, R.id.artist_text));
        assertEquals("Tones", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
        // When tags are shown, the description field is cleared rather than keeping the item's
        // text.
        assertEquals("", shown(info, R.id.description_text));
        info.dismiss();
        // The screen keeps this dialog under id 2. Removing it makes the next request create and
        // fill a new dialog instead of showing this one again.
        screen.removeDialog(2);

        info = streamInfo("Live on this machine");
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
        info.dismiss();
        screen.removeDialog(2);

        // Without a status page the stream shows its title and description only.
        statusCode = 404;
        // The local server answers the next status page request with statusCode, so this request
        // gets a 404.
        info = trackInfo(2);
        assertEquals("Live on this machine", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream served on this machine.", shown(info, R.id.description_text));
    }

    @Test
    public void setAsAlarmSoundAsksForThePermissionsThenStartsTheService() {
        // Choice 3 on row 1 (Tone B, file tone_b.wav) reaches the service as RINGTONE_TYPE
        // TYPE_ALARM. The folder extra is the screen's name followed by its playlist name.
        Intent ringtone = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360543/playlist_827791_647284_360543", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // The same choice on row 2, the stream, must be refused with this exact message.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
