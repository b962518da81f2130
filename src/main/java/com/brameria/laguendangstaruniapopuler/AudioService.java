/*
 * Runs playback as an Android service. Screens start it with action intents, onStartCommand sends
 * each action to play, pause, stop, previous or next, and every outcome goes back out as a local
 * broadcast. One MediaPlayer is created on first use, reset for each new track and released only
 * in onDestroy. prepare starts an asynchronous load; then onPrepared starts playback, onCompletion
 * repeats the track or moves to the next one, and onError or any load failure reports an error and
 * stops.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen gave it, with a MediaPlayer: a bundled track
 * from the playlist's asset folder, anything else by its URL. Screens bind to it with any action
 * and start it with the play, pause, stop, previous and next actions. It keeps the shared
 * playlist's current index and player state in step and tells the screens of its state,
 * position, now-playing text, track and errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.brameria.laguendangstaruniapopuler.";

    /** The running service, for the playlist managers' calls from their worker threads. */
    private static volatile AudioService instance;

    /** The position in ms the next prepared track starts at, when auto play is on. */
    public int startIndex;

    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Fallback repeat mode, used only while no playlist is set; setRepeatMode writes both this
     * field and the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Sent with every STATE_CHANGED broadcast. When a later bind or play intent lacks the extra,
     * the last value is kept.
     */
    private int playerType;
    /** A play request waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives. -1 makes play(int) fall back to the
     * playlist's current track.
     */
    private int pendingTrackIndex;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts onPlaylistLoaded's work to the main thread, where the player and these fields are
        // otherwise used.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The comparisons call equals on the constant action strings, so a null intent or action
        // matches no branch and the start is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            play(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            previous();
        }
        else if (getNextAction().equals(action)) {
            next();
        }
        // The system does not recreate the service after killing it; playback restarts only from a
        // new play intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /** The playlist is shared, not copied; null is allowed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play off a track starts from its beginning, not from startIndex. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is prepared, so its position, duration and title are known. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins, so switching playlists also switches the repeat mode.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A playlist manager loaded a playlist from its file. A play request that waits for this
     * playlist (by its id) now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read into a local, so onDestroy clearing instance between the check and the post cannot
        // cause a NullPointerException.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited playlist is taken, and a different one loaded meanwhile is
                    // ignored. Clearing the id keeps a second load of the same playlist from
                    // playing again.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist; this is the playlist before expansion. The service
     * plays on from the list it holds: the screens hand it the expanded one when they sync.
     */
    public static void onPlaylistExpanded(Playlist old) {
    }

    /**
     * Plays TRACK_INDEX of the playlist. A request for another playlist (PLAYLIST_ID, sent when
     * a download finishes, perhaps with no screen left) shows TITLE meanwhile and fires
     * PLAYLIST_LOAD_INTENT; the manager then hands the playlist to onPlaylistLoaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A request with no PLAYLIST_ID, or naming the playlist already held, plays at once from
        // the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    fail("Unable to load the playlist: " + e.getMessage());
                }
            }
            // Nothing plays here. The request stays pending until onPlaylistLoaded delivers a
            // playlist with this id, or until a later request replaces it.
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or the playlist's current one (the first without one) for an
     * invalid index. The paused track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // There are three cases. The same track, when paused, resumes. A different track, or any
        // track while stopped, is prepared afresh. The same track while Preparing or Playing is
        // left alone.
        if (item.isSameAs(currentItem) && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
        else if (!item.isSameAs(currentItem) || isStopped()) {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        // Set before loading, so play() and isStreaming see the new track while it is still
        // preparing, and also when loading fails.
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        else {
            // A used MediaPlayer must be reset before it accepts a new data source.
            player.reset();
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Falls back to the url, which is an asset name or a URL, when the track has no title.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.url);
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                String path = item.url;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "songs" and url "a.mp3" open the asset "songs/a.mp3";
                    // with no folder, the url itself is the asset path.
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need this descriptor once setDataSource returns, so it is
                // closed right away.
                fd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows when loading ends.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Catches both the IOExceptions from the asset and the data source and the player's
            // unchecked exceptions. In every case the error is broadcast and playback stops.
            fail("Unable to play " + item.url + ": " + e.getMessage());
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // Reset rather than released, so the next prepare reuses the same player; only
            // onDestroy releases it.
            player.reset();
        }
        setState(State.Stopped);
        // Ends the started service. While screens are still bound it keeps running until they
        // unbind.
        stopSelf();
    }

    /**
     * The next track in the playlist's order of play; at its end, without repeat all, playback
     * stops.
     */
    private void next() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, when the last track in play order is current, repeat OFF or ONE_TRACK stops
        // here, while ALL_TRACKS goes on to advance.
        if (getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS && playlist.isLastInOrder()) {
            stop();
            return;
        }
        playlist.advance(Playlist.Trigger.MANUAL);
        prepare(playlist.getCurrentItem());
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.previous();
        prepare(playlist.getCurrentItem());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The field is cleared after use, so later tracks start at 0.
        if (autoPlay && startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** The track ended: played again when repeating it, else the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays in place without preparing again. Any other mode goes through next(),
        // which may stop at the end of the playlist.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        }
        else {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would skip to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // Sent after every finished seek, including the startIndex seek in onPrepared.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    private void fail(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
        // Every failure ends in stop(), so the screens receive ERROR first and then STATE_CHANGED
        // with Stopped.
        stop();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state goes to whichever playlist is held now. A playlist that was replaced
            // earlier keeps its last value.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    /** Local broadcasts only: the screens register with LocalBroadcastManager. */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
