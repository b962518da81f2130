/*
 * Drives the Audio360540 screen through helpers inherited from ScreenTestBase. It taps rows and
 * controls, calls settle() to let the work run, and reads views and toasts. The playlist holds two
 * bundled tones and a live stream. The tests check listing, playback controls, shuffle and repeat,
 * the track info dialog across a rotation, setting a sound, sharing, and refresh.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio360540 opened from the launcher, its playlist expanded from a server on this machine. */
public class Audio360540Test extends ScreenTestBase<Audio360540> {

    public Audio360540Test() {
        super(Audio360540.class);
    }

    @Test
    public void listsThePlaylistTracksByTitle() {
        // The rows must appear in playlist order.
        assertListsTracksAndLeadsUp("Audio 360540", "Tone A", "Tone B", "Live One");
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnTheService() {
        assertControlsActOnTheService("Tone A", "Tone B");
        // While paused the current time blinks, and stops blinking on the next track.
        screen.findViewById(R.id.pause).performClick();
        settle();
        View time = screen.findViewById(R.id.time_current);
        // The main looper is advanced in two steps of 500 ms; the visibility must differ between
        // the two readings, so it toggles within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());
        screen.findViewById(R.id.next).performClick();
        settle();
        // After next the time is visible whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndKeepThem() {
        assertModesAreSetAndKept();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // One more tap on the repeat indicator must report it off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleKeepsTheListsOrderAndNextPlaysEachTrackOnce() {
        // Playback starts from the first row so that next has a current track to leave.
        row(0).performClick();
        settle();
        String[] titles = {"Tone A", "Tone B", "Live One"};
        // Each round turns shuffle on and then off again, so every round starts from the same
        // state.
        for (int round = 0; round < 5; round++) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            for (int i = 0; i < titles.length; i++) {
                // Shuffling must not reorder the visible list.
                assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
            }
            // The starting track plus two nexts must give three distinct titles, so next plays
            // each track once.
            java.util.Set<String> played = new java.util.HashSet<String>();
            played.add(text(R.id.track_title));
            for (int i = 1; i < titles.length; i++) {
                screen.findViewById(R.id.next).performClick();
                settle();
                played.add(text(R.id.track_title));
            }
            assertEquals(titles.length, played.size());
            // With shuffle on, a tapped row still plays that row's own track.
            for (int i = 0; i < titles.length; i++) {
                row(i).performClick();
                settle();
                assertEquals(titles[i], text(R.id.track_title));
            }
            screen.findViewById(R.id.indicator_shuffle).performClick();
            row(0).performClick();
            settle();
            assertEquals("Tone A", text(R.id.track_title));
            // With shuffle off, next follows list order, from Tone A to Tone B.
            screen.findViewById(R.id.next).performClick();
            settle();
            assertEquals("Tone B", text(R.id.track_title));
        }
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAStreamsStatus() throws Exception {
        // Every bundled file carries a title tag; a file still has no stream status.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        AlertDialog info = trackInfo(0);
        // The dialog shows the playlist's title "Tone A", not the tag's "Tagged A".
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Half a second of A (440 Hz).", shown(info, R.id.description_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
        info.dismiss();
        // Dropping dialog 2 makes the next lookup build the dialog afresh.
        screen.removeDialog(2);

        // The status check for the live stream row is left to the helper.
        streamInfo("Live One");
    }

    @Test
    public void trackInfoComesBackAfterARotationWhileThePlaylistReloads() throws Exception {
        // Opens item 6 of row 0's context menu, then recreates the activity as a rotation does.
        contextMenu(0, 6);
        controller.recreate();
        screen = controller.get();
        // Android shows the kept waiting dialog (3) again before the playlist has reloaded.
        screen.showDialog(3);
        settle();
        // The dialog that comes back must still describe the first track.
        assertEquals("Tone A", shown((AlertDialog) awaitDialog(AlertDialog.class), R.id.title_text));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenStartsTheService() {
        // Row 1 is Tone B.
        Intent ringtone = setAsSound(1, 1);
        // A bundled track's url is its file name, and the folder travels separately.
        assertEquals("tone_b.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals("Audio360540/playlist_827791_647284_360540", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // Row 2 is the live stream, and it is refused with a toast instead of starting the
        // service.
        assertSoundRefused(2, 1, "A live stream cannot be set as ringtone");
    }

    @Test
    public void shareSendsTheTrackAndRefreshExpandsWithTheSpinner() {
        assertShares(0, "Listening to Tone A");

        MenuItem refresh = menuIn(screen.getWindow().getDecorView()).findItem(R.id.refresh);
        assertNotNull(refresh);
        // While the playlist expands, the refresh item shows a ProgressBar; once settled it
        // collapses and the list still holds three tracks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
