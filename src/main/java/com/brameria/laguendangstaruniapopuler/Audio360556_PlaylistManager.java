/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader and
 * rejects it if it is too old. EXPAND builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistBuilder, and can then save it. SAVE writes the
 * current playlist. The static currentPlaylist is the shared state: the load and expand broadcasts
 * replace it, and EXPAND and SAVE read it. Each status change is also stored in shared
 * preferences, so other components can query progress through the static helpers.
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

public class Audio360556_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcast;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the last status, read by onDestroy and copied into broadcast extras.
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    public Audio360556_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio360556_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so stopping the service does not cut off a file write. Only
        // a load or a save started from another state is told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs intents in order,
        // so a cancel queued behind a running job would only be seen after that job had finished.
        // The flag and the two cancel requests let the running job stop early.
        if (intent != null && com.brameria.laguendangstaruniapopuler.Audio360556_PlaylistManager.Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            if (builder != null)
                builder.cancel();
            this.stopSelf();
        }
        // The intent is still queued, but onHandleIntent has no branch for CANCEL, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (com.brameria.laguendangstaruniapopuler.Audio360556_PlaylistManager.Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // Without the extra, a file may be up to 86400000 ms (24 hours) old.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading finishes and wins over any result, so
                    // a cancelled load never broadcasts PLAYLIST_LOADED even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastLoaded(filename, loadedPlaylist);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(Extra.STATUS, status.name());
                        notLoadedIntent.putExtra(Extra.FILENAME, filename);
                        localBroadcast.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (com.brameria.laguendangstaruniapopuler.Audio360556_PlaylistManager.Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String sourcePlaylistId;
                // Snapshot of the shared playlist, so the whole job works on one source even if
                // another thread replaces currentPlaylist meanwhile.
                Playlist builtFrom = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (builtFrom != null) {
                    sourcePlaylistId = builtFrom.id;
                    // A missing id extra gives 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it. Callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builtFrom.id);
                        return;
                    } else if (builtFrom != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it mid-build. The new playlist keeps the source
                            // id and title.
                            builder = new Playlist.PlaylistBuilder(builtFrom.id, builtFrom.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the source playlist's details over to the expanded one
                                builder.description = builtFrom.description;
                                builder.genre = builtFrom.genre;
                                builder.author = builtFrom.author;
                                builder.language = builtFrom.language;
                                builder.folder = builtFrom.folder;
                                // The four arrays are handed to addTracks in one call, and build
                                // produces the expanded playlist.
                                expandedPlaylist = builder.addTracks(files, titles, audioDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build overrides any playlist it returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist. broadcastExpanded then
                        // replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(builtFrom);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs after the broadcast on the same thread, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // EXPAND needs a current playlist. Without one, the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (com.brameria.laguendangstaruniapopuler.Audio360556_PlaylistManager.Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when the intent is handled. A null playlist
                // ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only for a load that was neither cancelled nor failed and that passed the
     * age check. Otherwise it returns null and leaves a status: STALE, NOT_FOUND, ERROR_LOADING,
     * or LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file changed 30 hours ago,
                    // ageMillis is 108000000, which is too large, so the result is STALE and null.
                    // A negative age, meaning a modification time in the future, is also stale. A
                    // maxAgeMillis of 0 or less skips the check.
                    final long ageMillis = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent broadcasts it.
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
     * Writes through a loader that wraps the playlist. The loader is kept in the field so a CANCEL
     * intent can reach it. Success sends PLAYLIST_SAVED and returns early; an invalid argument or
     * an IOException falls through to the shared error report below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent success = new Intent();
                    success.setAction(Broadcast.PLAYLIST_SAVED);
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra(Extra.FILENAME, filename);
                    localBroadcast.sendBroadcast(success);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value. The preference file name must match the one in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Preferences.STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service. It gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Preferences.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Preferences.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reports EXPANDING as persisted by the last setStatus call.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // True while a load or an expansion is the last recorded state.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // True while a save or an expansion is the last recorded state.
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(Action.LOAD, null, context, com.brameria.laguendangstaruniapopuler.Audio360556_PlaylistManager.class);
        load.putExtra(Extra.FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // loaded.
        load.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return load;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(Broadcast.PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            loaded.putExtra(Extra.FILENAME, filename);
            loaded.putExtra(Extra.PLAYLIST_ID, playlist.id);
            localBroadcast.sendBroadcast(loaded);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expanded = new Intent();
            expanded.setAction(Broadcast.PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loads, currentPlaylist is updated before the broadcast goes out.
            currentPlaylist = playlist;
            expanded.putExtra(Extra.PLAYLIST_ID, playlist.id);
            localBroadcast.sendBroadcast(expanded);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Broadcast.ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is whatever status the caller set just before, which tells the receiver
        // which step failed or was cancelled.
        error.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            error.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            error.putExtra(Extra.PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(error);
    }

    public static String getActionPrefix() {
        // Shared prefix for the Action and Broadcast names. The Extra keys use their own literal
        // prefix instead.
        return "com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.";
    }

    public static class Action {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    public static class Broadcast {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    }

    public static class Extra {
        public static final String STATUS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";
        public static final String FILENAME = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";
        public static final String MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String FILES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    public static class Preferences {
        /**
         * Key under which setStatus stores the enum name in the preference file.
         */
        public static final String STATUS = "STATUS";
    }
}
