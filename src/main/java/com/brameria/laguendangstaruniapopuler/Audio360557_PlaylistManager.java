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

/**
 * Background service that loads, expands and saves playlists, reporting
 * progress through local broadcasts and a shared status preference.
 */
public class Audio360557_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String PLAYLIST_ID_EXTRA =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist survives this service being destroyed and recreated. LOAD and EXPAND
     * set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Held in a field, not a local, so that onStartCommand and onDestroy can reach the running
     * loader and cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio360557_PlaylistManager() {
        super("Audio360557_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding playlist activity if service
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            // Saving is not interrupted here.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Cancelling is cooperative: the loader is only told to stop through its command
                // field.
                loader.command =
                    Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is acted on here because onStartCommand runs on the main thread as soon as
            // the intent arrives. In onHandleIntent it would wait behind whatever work is already
            // queued. The intent is still passed to super below and later reaches onHandleIntent,
            // which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading or expanding any playlists and stop the
                // service.
                cancelled = true;

                if (loader != null) {
                    loader.command =
                        Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Override from {@link android.app.IntentService} to handle the delivered
     * intent.
     *
     * Handles the following actions:
     *   - LOAD to load a playlist from the given filename, setting the
     *     current playlist field and broadcasting the result.
     *   - EXPAND to expand the current playlist.
     *   - SAVE to save the current playlist using the given filename.
     *   - CANCEL, which is handled in {@link #onStartCommand}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours. createLoadIntent always passes 0
                // instead, which turns the staleness check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                final Playlist playlist;

                // A null or empty filename sends only the error broadcast, never
                // PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If playlist built then the load wasn't cancelled. If
                // cancelled then building would have stopped.
                //
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // This test comes before the null test on the playlist, so a cancelled load is
                    // reported as CANCELLED_LOADING even if a playlist was built.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast the loaded playlist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the static playlist field as that in use.
                        currentPlaylist = playlist;

                        // Prepare attributes to enable the broadcast to
                        // identify the playlist.
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Notify any listeners that the playlist could not be
                    // loaded.
                    Intent broadcastIntent = new Intent();

                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING after a cancelled or failed load.
                    broadcastIntent.setAction(
                            PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Prepare attributes to enable the broadcast to
                    // identify the playlist.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist to expand.
                Playlist playlist = currentPlaylist;

                // The status is already EXPANDING, so it is replaced with ERROR_EXPANDING before
                // the broadcast. Otherwise isExpanding would keep returning true.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;
                final String sourceId = playlist.id;
                // Callers must supply all four array ids. A missing extra reads as 0, which is not
                // a valid resource id, and getStringArray rejects it with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding;

                // A null filename passes this test, so the save flag is still honoured.
                // savePlaylist then reports ERROR_SAVING after the expanded broadcast has gone
                // out.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    saveAfterExpanding = false;
                }

                // If cancelled whilst loading the playlist then quit.
                if (cancelled) {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // Get the resources.
                    if (playlist == null) {
                        expanded = null;
                    } else {
                        Resources res = getResources();

                        if (res == null) {
                            expanded = null;
                        } else {
                            // Stored in the field before building so that a CANCEL intent or
                            // onDestroy can cancel the build while addTracks is running.
                            expander = new Playlist.PlaylistBuilder(
                                           playlist.id, playlist.title);

                            if (expander == null) {
                                expanded = null;
                            } else {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(
                                                descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(
                                                trackTypesResId);

                                // Now expand the playlist.
                                //
                                // Retain the previous attributes.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expander.folder = playlist.folder;

                                // Generate the playlist, building tracks as
                                // necessary.
                                expanded = expander.addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel seen after building takes priority, so any expanded playlist is dropped
                // and currentPlaylist is left as the source.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                // Broadcast the expanded playlist, or an error if expanding
                // failed.
                if (expanded != null) {
                    // The audio service is handed the source playlist, not the expanded one, and
                    // it is told before currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the audio service know the source playlist has
                    // been expanded.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                                PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the static current playlist field as that in
                        // use.
                        currentPlaylist = expanded;

                        // Include attributes to allow consumers of the
                        // broadcast to know the playlist involved.
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                expanded.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Save the expanded playlist if requested.
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast. It switches the status to
                        // SAVING, so an onDestroy during the save leaves the loader running.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Notify consumers that expanding did not take place.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist may be null here, and savePlaylist turns that into ERROR_SAVING
                // with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // FileNotFoundException must stay caught before IOException, its superclass, or the
            // compiler rejects the later catch as unreachable.
            try {
                // Taken before load, so the time spent loading counts toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null and leaves the status at LOADING, which
                // onHandleIntent then reports.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check loader hasn't been cancelled or failed.
                    // If no problems, check if the playlist is stale.
                    long age = now - loader.lastModified;

                    // A max age of zero or less disables the check. A negative age means the
                    // stored timestamp is later than the start time, and that is treated as stale
                    // too. For example, with the default of 86,400,000 ms, a timestamp 90,000,000
                    // ms before the start gives age 90,000,000, so the playlist is stale and null
                    // is returned.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        // Time stamp out of range. Playlist stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build it
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing playlist file is reported as NOT_FOUND rather
                // than as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Update the state so that saving is not cancelled if the
            // service is destroyed.
            setStatus(PlaylistStatus.SAVING);

            // This replaces any earlier loader in the field, so a later CANCEL targets the save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify any listeners that the playlist has been
                    // saved.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(
                            PLAYLIST_SAVED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Prepare attributes to enable the broadcast to
                    // identify the playlist.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept both in memory and in shared preferences, so other components can read it
     * through getStatus without a reference to this service. commit writes synchronously on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The preferences file name is ACTION_PREFIX without its trailing dot. getStatus must use
        // the same name.
        SharedPreferences preferences =
                getSharedPreferences(ACTION_PREFIX.substring(
                        0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the first setStatus. The stored string must be a PlaylistStatus name
     * or valueOf throws IllegalArgumentException. setStatus only ever writes name(), so that
     * holds.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences(ACTION_PREFIX.substring(0,
                        ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);

        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        loadingOrExpanding = (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        savingOrExpanding = (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with
     * the given filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio360557_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The status extra is always present. The filename and id extras are added only when they are
     * non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        if (id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                    id);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
