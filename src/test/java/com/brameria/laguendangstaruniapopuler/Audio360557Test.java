/*
 * Tests the Audio360557 screen through the helpers of ScreenTestBase, which acts on the screen
 * field it holds for this activity class. The tests cover the track list and up navigation, taps
 * and the playback controls, shuffle and repeat, the track info dialog for a bundled tone and for
 * the stream, setting a tone as alarm sound, and sharing. Tracks are named by title or by list
 * index: 0 and 1 are the tones and 2 is the local stream.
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

/** Audio360557 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360557Test extends ScreenTestBase<Audio360557> {

    /**
     * Hands the activity class under test to ScreenTestBase; every inherited helper below acts on
     * that screen.
     */
    public Audio360557Test() {
        super(Audio360557.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        // The first string is the screen title, and the rest are the track titles in list order.
        assertListsTracksAndLeadsUp("Audio 360557", "Tone A", "Tone B", "Local stream");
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
        // Every file descriptor handed to the retriever maps to the one data source "bundled", so
        // the title tag added next applies to whichever bundled tone is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        // Opens the info dialog of track 0, Tone A, while a conflicting title tag is registered.
        AlertDialog info = trackInfo(0);
        // This screen shows a file's title and description, not its tags.
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        // A bundled tone has no stream status, so this field stays empty.
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Removing the dialog under the same id makes the next info request build a new dialog
        // instead of showing this one again.
        screen.removeDialog(2);

        // streamInfo makes its own checks of the stream's dialog, so here the dialog is only
        // dismissed and removed.
        info = streamInfo("Local stream");
        info.dismiss();
        screen.removeDialog(2);

        // Without a status page the stream is shown by its title and description alone.
        statusCode = 404;
        // Index 2 is the local stream.
        info = trackInfo(2);
        assertEquals("Local stream", shown(info, R.id.title_text));
        assertEquals("A live stream on this machine.", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsAlarmSoundAsksForThePermissionsThenStartsTheService() {
        // Track 1 is Tone B, and menu group 3 is the alarm group; the returned intent is the one
        // sent to SetRingtoneService.
        Intent alarm = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360557/playlist_827791_647284_360557", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The alarm menu group 3 is sound type 4.
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The stream at index 2 in the same group is refused with this message rather than
        // starting the service.
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        // The shared text is "Listening to", the track title and the stream's URL.
        assertShares(2, "Listening to Local stream http://localhost:18540/Audio360557.mp3");
    }
}
