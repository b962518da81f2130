/*
 * Checks the Audio360556 screen through the shared helpers: list, controls, modes, track info, an
 * alarm sound and sharing. Its info test shows that this screen ignores file tags. It also shows
 * that once a stream's status page fails, the stream keeps being shown by its title even after the
 * server recovers. Between dialogs the test removes the dialog the screen keeps under id 2.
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

/** Audio360556 opened from the launcher: two bundled tones and a live stream on this machine. */
public class Audio360556Test extends ScreenTestBase<Audio360556> {

    public Audio360556Test() {
        super(Audio360556.class);
    }

    @Test
    public void listsItsTracksByTitleAndLeadsUpToTheLauncher() {
        assertListsTracksAndLeadsUp("Audio 360556", "Tone A", "Tone B", "Live radio");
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
    public void trackInfoShowsAFilesTitleAndAStreamsStatusOnceItsPageFails() throws Exception {
        // A bundled file's tags are not shown by this screen: title and description come from the item.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // A title tag is registered for every bundled file, yet the assertions below expect the
        // item's own title, so a change that reads tags would fail here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        AlertDialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2);

        // The stream's status dialog is checked while the server answers normally.
        info = streamInfo("Live radio");
        info.dismiss();
        screen.removeDialog(2);

        // A status page that cannot be had shows the stream's title alone, and the stream is not
        // asked again.
        statusCode = 404;
        // The 404 leaves only the stream's title in the dialog, with no status text.
        info = trackInfo(2);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        screen.removeDialog(2);
        // The server now answers 200 again, but the dialog below still expects the title. This
        // relies on the failed stream not being asked again.
        statusCode = 200;
        info = trackInfo(2);
        assertEquals("Live radio", shown(info, R.id.title_text));
    }

    @Test
    public void setAsAlarmAsksForThePermissionsThenStartsTheService() {
        Intent alarm = setAsSound(1, 3);
        assertEquals("tone_b.wav", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360556/playlist_827791_647284_360556", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertSoundRefused(2, 3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void shareSendsTheTracksText() {
        assertShares(0, "Listening to Tone A");
    }
}
