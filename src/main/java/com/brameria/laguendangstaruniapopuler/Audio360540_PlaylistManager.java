/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it back, reporting each outcome through local
 * broadcasts. LOAD, EXPAND and SAVE requests are queued to a single worker thread in
 * onHandleIntent. CANCEL requests are acted on in onStartCommand as they arrive, so they can reach
 * the running loader or builder through the volatile fields. The playlist being worked on lives in
 * a static field: load and expand replace it, while expand and save read it. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static status helpers
 * can check progress from any component.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360540_PlaylistManager
extends IntentService
{
	/**
	 * Preference file and key where setStatus stores the name of the latest PlaylistStatus;
	 * getStatus reads the same pair, so the two must stay in step.
	 */
	private static final String PREFERENCES_NAME = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Requests handled by the service. LOAD, EXPAND and SAVE are queued to onHandleIntent; CANCEL
	 * takes effect in onStartCommand as soon as it arrives.
	 */
	private static final String ACTION_LOAD = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcasts sent back to the app. NOT_LOADED and ERROR carry EXTRA_STATUS, so receivers
	 * can tell which step ended and how.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Playlist shared across the process: LOAD and EXPAND replace it on success, EXPAND and SAVE
	 * read it, and other code can set or read it through the two static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL request. LOAD checks it after loading finishes, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

	public Audio360540_PlaylistManager()
	{
		super("Audio360540_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running, so a save is not cut short;
		// otherwise an active load or save is told to cancel.
		if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving()) ) {
			loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		}
		if (expander != null &&
                (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the worker's
	 * current loader or builder without waiting behind the job it is meant to stop. The CANCEL
	 * intent is still passed on to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio360540_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)  {
                    loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
        String filename;
        Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio360540_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the maximum age is one day; createLoadIntent always passes 0,
				// which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
				}
				else {
					// Blocks until loading ends. The cancel check that follows makes a cancel that
					// arrived in the meantime end as CANCELLED_LOADING, even if a playlist was
					// produced.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // A null playlist means the file was stale, missing or unreadable, or the
                    // loader stopped early; the status left by loadPlaylist tells which.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
				}
			}
			else if (Audio360540_PlaylistManager.ACTION_EXPAND.equals(action)) {
                playlist = currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
				if (playlist != null) {
					final String originalPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still follows the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean doSave = (
							"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    // All four array ids must be supplied, because their defaults
                                    // of 0 name no resource. The arrays are passed together to
                                    // addTracks.
                                    final String[] playlistItemFilenames = resources.getStringArray(filesResId);
                                    final String[] playlistItemTitles = resources.getStringArray(titlesResId);
                                    final String[] playlistItemDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] playlistItemTypes = resources.getStringArray(trackTypesResId);

                                    // The builder keeps the current playlist's id, title and
                                    // metadata; only the tracks come from the resources.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    expander.source = playlist.source;
                                    expander.folder = playlist.folder;
                                    expandedPlaylist = expander.addTracks(playlistItemFilenames, playlistItemTitles, playlistItemDescriptions, playlistItemTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A null expander means building never started; with no result, that path ends
                    // as ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The service is notified with the playlist as it was before
                            // expansion; the next line switches to the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            playlist = expandedPlaylist;
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs within this same worker call, so SAVED or ERROR_SAVING
                            // follows the EXPANDED broadcast; without doSave the status stays
                            // EXPANDED.
                            if (doSave) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                }
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}
			}
			else {
				if (Audio360540_PlaylistManager.ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whichever playlist is current when the request is handled, not when it
					// was sent.
					final Playlist playlistToSave = currentPlaylist;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlistToSave, filename);
					return;
				}
                else if (Audio360540_PlaylistManager.ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
			}
		}
	}

	/**
	 * Loads the file through a new PlaylistLoader, kept in the field so cancel requests can reach
	 * it. It returns a playlist only when loading succeeded and the file is fresh enough; every
	 * other path sets a status and returns null.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the file's age.
				final long currentMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
	                final long fileAgeInMilliseconds = currentMillisecs - loader.lastModified;
					// Example: with a max age of 86,400,000 ms (one day) and a file modified
					// 90,000,000 ms ago, the age exceeds the limit and the status becomes STALE. A
					// negative age, from a modification time in the future, also counts as stale.
					// A max age of 0 or less accepts any age.
					if (maxAgeMillisecs > 0L && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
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
	 * Writes the playlist through a loader built from it. A null playlist, a null or empty name,
	 * or an IOException each end in ERROR_SAVING with an error broadcast; success broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Records the status in the field, for broadcasts from this instance, and in shared
     * preferences with a synchronous commit, so getStatus in another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null) {
		        editor.putString(PREFERENCE_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
    }

    /**
     * Reads the last stored status, or UNKNOWN if none was ever stored. The stored text is the
     * enum name written by setStatus, so renaming a PlaylistStatus constant makes valueOf throw
     * for values written under the old name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREFERENCE_STATUS)) {
	        status = PlaylistStatus.valueOf(prefs.getString(
	        		PREFERENCE_STATUS,
	        		PlaylistStatus.UNKNOWN.name()));
	    }
    	return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
    	return Audio360540_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = Audio360540_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = Audio360540_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Builds a LOAD request with a max age of 0, so the loaded file is accepted whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio360540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		final long maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

    /**
     * Sends ERROR with the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Matches the start of every ACTION_ constant above, covering requests and broadcasts alike.
	 */
	public static String getActionPrefix()
	{
		return "com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.";
	}
}
