/*
 * Runs playlist jobs on a background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each request
 * arrives as an Intent whose action is getActionPrefix() plus a suffix, and each outcome is
 * reported as a local broadcast with a status name. The current playlist is held in a static field
 * that the load and expand results replace and that expand and save read. Each status change is
 * also written to SharedPreferences, so other components can query progress through the static
 * getStatus helpers. Cancel requests are handled on the main thread in onStartCommand, so they
 * reach a job that is already running.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360548_PlaylistManager extends IntentService {
    /**
     * Request and broadcast actions are this prefix followed by one of the suffixes below, and
     * intents are matched against the combined string.
     */
    public static String getActionPrefix()      { return "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager."; }

    private static final String ACTION_LOAD      = "action.LOAD";
    private static final String ACTION_EXPAND    = "action.EXPAND";
    private static final String ACTION_SAVE      = "action.SAVE";
    private static final String ACTION_CANCEL    = "action.CANCEL";
    // broadcast actions
    private static final String ACTION_BROADCAST_LOADED              = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED         = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_SAVED               = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_EXPANDED            = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR               = "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so receivers must read results with
     * these exact keys.
     */
    private static final String EXTRA_PREFIX                         = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME                       = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A max age of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLIS                 = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Holds status.name(), so receivers can map it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS                         = EXTRA_PREFIX + "STATUS";

    /**
     * The same preferences file is written by setStatus and read by getStatus, which lets
     * components outside the service see the last status.
     */
    private static final String PREFS_NAME                           = "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager";

    /**
     * Replaced by broadcastLoadedPlaylist and broadcastExpandedPlaylist, and read by the expand
     * and save actions.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist)               { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist()                            { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stored in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job that is running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;


    public Audio360548_PlaylistManager() {
        super("Audio360548_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get an instance of the Broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight loader is cancelled unless the status is SAVING, so a save in progress is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is busy with an earlier job.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                this.cancelled = true;
                if (loader != null) loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 * 3600 * 1000 = 86,400,000 ms (one day) when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 3600 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, and any of the three cancel
                    // sources produces CANCELLED_LOADING instead of a result broadcast.
                    if (!this.cancelled && ! (this.loader != null && this.loader.isCancelled())
                            && ! (this.builder != null && this.builder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(playlist, filename);
                        } else {
                            // The broadcast carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when missing; callers must supply all four,
                    // because getStringArray throws Resources.NotFoundException for an invalid id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then takes its
                    // ERROR_SAVING path.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrives before building starts returns early, without creating
                    // a builder.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before the build, so a cancel from
                                // onStartCommand can interrupt addTracks or build.
                                this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (this.builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descrs = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);
                                    // pass some additional info to the builder:
                                    this.builder.creationTime = playlist.creationTime;
                                    this.builder.options = playlist.options;
                                    this.builder.originUrl = playlist.originUrl;
                                    this.builder.extras = playlist.extras;
                                    this.builder.folder = playlist.folder;
                                    // The four arrays are passed to addTracks as parallel arrays.
                                    expandedPlaylist = this.builder
                                            .addTracks(files, titles, descrs, types)
                                            .build();
                                }
                            }
                        }

                    // Cancellation is tested first, so a cancelled build is reported as an error
                    // even if it returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before the expansion, and the
                        // broadcast that follows then makes the expanded one current.
                        AudioService.onPlaylistExpanded(playlist);
                                broadcastExpandedPlaylist(expandedPlaylist);
                                if (saveAfterExpanding)
                                    savePlaylist(expandedPlaylist, filename);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        } else {
                            // With no current playlist there is nothing to expand, so the error
                            // carries neither a filename nor an id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                        }
                } else
            if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * otherwise it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = (now - loader.lastModified);
                    // With a max age of 86,400,000 and a file modified 25 hours ago, the age is
                    // 90,000,000, which exceeds the limit, so the result is STALE. A future
                    // timestamp gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts SAVED and returns early; an invalid argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, and onDestroy leaves it running while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + ACTION_BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include the filename in the broadcast Intent.
                intent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Set status and broadcast error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String fileName) {
        // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = playlist;
        // Construct the broadcast Intent
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the filename and its PlaylistId in the broadcast Intent.
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        // Construct the broadcast Intent
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the status and the filename in the broadcast Intent.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        // Set before the broadcast for the same reason as in broadcastLoadedPlaylist.
        currentPlaylist = playlist;
        // Construct the broadcast Intent
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the PlaylistId in the broadcast Intent.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Construct the broadcast Intent
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent, while the filename and playlist id are added only when they
        // are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            // Include the filename in the broadcast Intent.
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return (result == PlaylistStatus.SAVING  || result == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(Audio360548_PlaylistManager.getActionPrefix() + Audio360548_PlaylistManager.ACTION_LOAD, null,
                context, Audio360548_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // set the expiration time of the cache
        result.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return result;
	}
}
