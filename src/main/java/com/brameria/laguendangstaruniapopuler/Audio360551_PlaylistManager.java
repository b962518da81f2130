/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file and keeps it only
 * if it is recent enough, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Intents are handled one at a time on
 * the service's worker thread, except CANCEL, which acts at once from onStartCommand by flagging
 * the running loader or builder. The result of a load or expansion becomes a static current
 * playlist that other components read through getCurrentPlaylist. Each stage is written to shared
 * preferences by setStatus, and each outcome is reported by a local broadcast carrying the
 * filename, the playlist id or the status name.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves the playlist on a worker
 * thread and reports the results through local broadcasts.
 *
 * A CANCEL action is handled in {@link #onStartCommand(Intent, int, int)} so that it can stop
 * the load or expansion that is currently running.
 *
 * @see IntentService
 */
public class Audio360551_PlaylistManager extends IntentService {

    /**
     * Request actions this service accepts; LOAD, EXPAND and SAVE are done in onHandleIntent,
     * while CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; ERROR carries EXTRA_STATUS with the status name at the time of failure.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without Audio360551, so they do not start with getActionPrefix.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";

    // The current status is also kept in shared preferences so that other components can query it.
    private static final String PLAYLIST_PREFS_NAME =
            "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name and getStatus reads it back.
     */
    private static final String PLAYLIST_STATUS_PREF = "STATUS";

    // The most recently loaded or expanded playlist, shared by all instances of the service.
    private static Playlist loadedPlaylist;

    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast calls below can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Package-private access to the static playlist; handlers call this before sending LOADED or
     * EXPANDED.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio360551_PlaylistManager() {
        super("Audio360551_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel the playlist file while saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is asked to stop through its command field rather than a method call.
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
            }
        }
        // A pending or running expansion is cancelled whatever the status, unlike the loader
        // above.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a CANCEL request stops the running load or expansion
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read later by the worker thread in the LOAD and EXPAND branches, which turn it
                // into a CANCELLED_* status.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf is called before the CANCEL intent is passed to super, so the intent is
                // still queued and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 h, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename fails at once without creating a loader; the error
                // broadcast has no EXTRA_FILENAME when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: the CANCEL flag, a cancelled loader, or a
                    // builder left cancelled from an earlier expansion all give CANCELLED_LOADING.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent completedIntent = new Intent();
                            completedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the intent is handed on, so receivers
                            // can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            completedIntent.putExtra(EXTRA_FILENAME, filename);
                            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                    } else {
                        // No playlist and no cancellation: EXTRA_STATUS carries whatever
                        // loadPlaylist last set, such as STALE or NOT_FOUND.
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already made current by a LOAD or an earlier EXPAND;
                // without one it fails with ERROR_EXPANDING and no ids.
                Playlist serializedPlaylist = getCurrentPlaylist();
                if (serializedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String serializedPlaylistId = serializedPlaylist.id;
                // The four resource ids default to 0; each must name a string array, because
                // getStringArray is called on all of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, not "", so saveAfterExpanding can be true here.
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A CANCEL that has already arrived stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, serializedPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id, title, files,
                        // descriptions, titles, track types and folder, then receives the resource
                        // arrays through addTracks.
                        playlistBuilder = new Playlist.PlaylistBuilder(
                                serializedPlaylist.id, serializedPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistBuilder.files = serializedPlaylist.files;
                            playlistBuilder.descriptions = serializedPlaylist.descriptions;
                            playlistBuilder.titles = serializedPlaylist.titles;
                            playlistBuilder.trackTypes = serializedPlaylist.trackTypes;
                            playlistBuilder.folder = serializedPlaylist.folder;
                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result so that a builder cancelled mid-run reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, serializedPlaylistId);
                } else if (playlist != null) {
                    // If saveAfterExpanding is set, the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the playlist that was current before expansion,
                    // since setCurrentPlaylist is only called below.
                    AudioService.onPlaylistExpanded(serializedPlaylist);
                    if (playlist != null) {
                        final Intent completedIntent = new Intent();
                        completedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(completedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread, so the next queued intent waits
                        // until the save ends.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources were null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, serializedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is young enough; otherwise it
     * returns null with the status recording why, and the loader stays in playlistLoader so CANCEL
     * and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
            // The time is taken before loading, so time spent reading the file does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled or failed load leaves the status unchanged and the playlist null.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long age = now - playlistLoader.lastModified;
                // maxAge of zero or less accepts any age. With maxAge 86,400,000 and a file
                // modified 2 h earlier, age is 7,200,000, so FRESH; a lastModified later than now
                // gives a negative age and STALE.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }
        return playlist;
    }

    /**
     * Every path ends in either SAVED with a SAVED broadcast or ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping the playlist replaces the field, so onDestroy sees this save
            // through playlistLoader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent completedIntent = new Intent();
                completedIntent.setAction(ACTION_PLAYLIST_SAVED);
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(completedIntent);
                // Returns so that a successful save does not fall through to the error reporting
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status used by broadcastError and onDestroy, and the stored copy read by
     * getStatus, equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences plsPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (plsPrefs != null) {
            SharedPreferences.Editor plsPrefsEdit = plsPrefs.edit();
            if (plsPrefsEdit != null) {
                plsPrefsEdit.putString(PLAYLIST_STATUS_PREF, status.name());
                // commit writes synchronously, so the new status is stored before the next step in
                // the handler runs.
                plsPrefsEdit.commit();
            }
        }
    }

    /**
     * Reads the stored status from any component's context; gives UNKNOWN if the service has never
     * stored one. Stored values come only from setStatus via name(), so valueOf turns them back
     * into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences plsPrefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (plsPrefs != null) {
            if (plsPrefs.contains(PLAYLIST_STATUS_PREF)) {
                status = PlaylistStatus.valueOf(
                        plsPrefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only while an expansion is under way, since each EXPAND moves the status on from
     * EXPANDING before it ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent for this service that loads the given playlist file regardless of its
     * age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio360551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the failure status before
     * calling this; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Matches the start of every ACTION_ request and broadcast string above, but not the extra
     * keys.
     */
    static public String getActionPrefix() {
        return "com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.";
    }

}
