/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer. Each action goes in through
 * onStartCommand, and the main looper is then advanced so the player's simulated preparing and
 * playback happen. A LocalBroadcastManager receiver keeps every state, position, now-playing and
 * error broadcast, and extras() reads one extra across them in arrival order, so a test can assert
 * the whole sequence of states. setUp builds a fresh playlist of two bundled tones and gives it to
 * the service.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.brameria.laguendangstaruniapopuler.";

    private AudioService service;
    private Playlist playlist;
    /**
     * Every broadcast received, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // Every data source the player is given is a one-second track, ready 100 ms later.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 100);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The POSITION_CHANGED broadcasts are where SEEK_POSITION is read from in the seek check.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The playlist id is Audio360540; a second playlist with a different id is built in a
        // later test.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio360540", null);
        playlist = tones(builder).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /** Two bundled tones. */
    private static Playlist.PlaylistBuilder tones(Playlist.PlaylistBuilder builder) {
        // Both playlists built with this method share the folder and the file names and differ
        // only in their id.
        builder.folder = "Audio360541/playlist_827791_647284_360541";
        // Four parallel arrays of file, title, description and type; index i of each array makes
        // track i.
        return builder.addTracks(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"Tone A", "Tone B"},
                new String[] {"", ""}, new String[] {"asset", "asset"});
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // 200 ms covers the 100 ms preparation, so after a play the track is already Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private List<String> extras(String name) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(P + "extra." + name)) {
                // String.valueOf turns enum states and ints into text such as "Playing" or "500"
                // for comparison.
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + name)));
            }
        }
        return values;
    }

    @Test
    public void playStartsTheTrackAndBroadcastsItsState() {
        // Screens bind with the START action and take the service from the binder.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"))).serviceReference.get());
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        // Preparing comes first because the shadow player takes 100 ms to become ready.
        assertEquals("[Preparing, Playing]", extras("STATE").toString());
        assertEquals("[Tone B]", extras("NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void pauseStopNextPreviousAndSeekFollowTheModes() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // The paused track resumes: it is not prepared again.
        assertEquals("[Preparing, Playing, Paused, Playing]", extras("STATE").toString());

        service.seekTo(500);
        // Idling without advancing the clock is enough to run the seek completion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals("[500]", extras("SEEK_POSITION").toString());

        // With repeat off, next moves from track 0 to track 1.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track to the first, moving from 1 to 0.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from track 0 wraps back to track 1.
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffling puts the current track first in the order of play and keeps the list's order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals("Tone B", playlist.getItem(1).title);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With Tone B first in the order of play, next goes to Tone A.
        send(service.getNextAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        // Without repeat, next at the end of the order of play stops.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        // Stopping leaves the list index on the last track played, Tone A at index 0.
        assertEquals(0, playlist.getCurrentIndex());

        // Repeating one track, a track that ends plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 1500 ms runs past the 1000 ms end. With ONE_TRACK the same track restarts, so its
        // position is below 1000 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getPosition() < 1000);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPausedTrackResumesOnlyInItsOwnPlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        // Another screen's playlist holds a file of the same name: its own track is prepared.
        service.setPlaylist(tones(new Playlist.PlaylistBuilder("Audio360541", null)).build());
        send(service.getPlayAction(), 0);
        // The second Preparing shows that the paused track was not resumed for the other playlist.
        assertEquals("[Preparing, Playing, Paused, Preparing, Playing]", extras("STATE").toString());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // With no playlist set, the play must wait for one to be loaded.
        service.setPlaylist(null);
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        // The extras name the playlist, the title to show while waiting, and the PendingIntent
        // that loads the playlist.
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio360540");
        intent.putExtra(P + "extra.TITLE", "Tone B");
        // The load intent is a plain service action named LOAD; the test only checks that it was
        // started.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0,
                new Intent("LOAD", null, service, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The TITLE extra is shown at once, before any playlist exists.
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // This is the static callback a playlist manager would call; the waiting play then goes on
        // with track index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareEndsInError() {
        // The folder holds no files, so preparing tone_a.wav fails.
        playlist.folder = "Audio360540/missing";
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals("[Preparing, Stopped]", extras("STATE").toString());
        // Exactly one error, and it names the file that failed.
        assertEquals(1, extras("ERROR_MESSAGE").size());
        assertTrue(extras("ERROR_MESSAGE").get(0).contains("tone_a.wav"));
    }
}
