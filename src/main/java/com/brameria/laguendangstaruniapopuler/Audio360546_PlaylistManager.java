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

/**
 * An {@link IntentService} subclass for managing playlists in a background
 * thread.
 * <p>
 * <code>Audio360546_PlaylistManager</code> encapsulates the logic for loading a
 * playlist, expanding it with new entries and saving it. The following actions
 * are supported:
 * </p>
 * 
 * <ul>
 * <li><b>
 * <code>LOAD</code></b>: Load a playlist from a file.
 * <li><b>
 * <code>EXPAND</code></b>: Expand the current playlist with the entries defined
 * in string array resources.
 * <li><b>
 * <code>SAVE</code></b>: Save the current playlist to a file.
 * <li><b>
 * <code>CANCEL</code></b>: Cancel an active load or expand operation.
 * </ul>
 * 
 * <p>
 * This service notifies listeners on certain playlist operations with local
 * broadcasts. Most useful are the <code>PLAYLIST_LOADED</code> and
 * <code>PLAYLIST_EXPANDED</code> broadcasts that indicate when a playlist has
 * been loaded or expanded and that you should refresh your views if needed
 * accordingly. The current playlist can be retrieved at any time by calling
 * {@link #getCurrentPlaylist()}.
 * </p>
 * 
 * @see Playlist
 * @see AudioService
 */
public class Audio360546_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand sets this on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing here resets it, so one cancel also affects every later intent
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus also persists. onDestroy and broadcastError read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and volatile, so a cancel from the main thread reaches the
	 * operation that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives any single service instance and stays shared for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Ends with a dot so that suffixes such as "action.LOAD" or "broadcast.ERROR" can be appended.
	 * The extras use a different prefix, so they are not built from this.
	 */
	private static final String ACTION_BASE = "com.brameria.laguendangstaruniapopuler.Audio360546.PlaylistManager.";

	/**
	 * Action to load a playlist (asynchronously). Available extras are:
	 * <ul>
	 * <li><b>
	 * <code>com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME</code>
	 * </b>: <code>String</code> with the filename to read.
	 * <li><b>
	 * <code>com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS</code>
	 * </b>: If positive and the loaded playlist is older than the specified
	 * amount of milliseconds, then the playlist is reported as stale and not
	 * used. Defaults to one day.
	 * </ul>
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	/**
	 * Action to expand the current playlist (asynchronously).
	 */
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	/**
	 * Action to cancel an active load or expand operation. It also stops the
	 * service.
	 */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Action to save a playlist to a local file (asynchronously).
	 */
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * Extra for the filename of the playlist to load or save.
	 */
	public static final String EXTRA_FILENAME = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for the maximum age of the loaded playlist in the
	 * {@link #ACTION_LOAD} intent.
	 * 
	 * @see #ACTION_LOAD
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for the resource ID of the string array with the file names of the
	 * new entries in the {@link #ACTION_EXPAND} intent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for the resource ID of the string array with the titles of the new
	 * entries.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for the resource ID of the string array with the descriptions of
	 * the new entries.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for the resource ID of the string array with the track types of
	 * the new entries.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra to indicate whether an expanded playlist should be saved to disk
	 * after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";

	/**
	 * ACTION_BASE without its trailing dot, e.g. "x.PlaylistManager." becomes "x.PlaylistManager".
	 */
	private static final String PREFERENCES_FILENAME = ACTION_BASE.substring(0,
			ACTION_BASE.length() - 1);
	private static final String KEY_STATUS = "STATUS";

	public Audio360546_PlaylistManager() {
		super(Audio360546_PlaylistManager.class.getSimpleName());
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
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Only loads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one at a time on the worker
			// thread. A cancel queued behind a running load would only arrive after the load had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel is still queued through super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(Audio360546_PlaylistManager.EXTRA_FILENAME);
			// A missing extra means one day, and zero or a negative value turns off the age check.
			final long maxAgeMillis = intent.getLongExtra(
					Audio360546_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A null or empty filename gives ERROR_LOADING without any attempt to load.
			if (filename != null && !"".equals(filename)) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// A cancelled load is discarded even if it completed, and currentPlaylist is left
				// unchanged.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent result = new Intent();
						result.setAction(Audio360546_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so that receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(Audio360546_PlaylistManager.EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(result);
					}
				} else {
					Intent result = new Intent();
					result.setAction(Audio360546_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING as set by
					// loadPlaylist. It is still LOADING when the loader reported an error itself.
					result.putExtra(Audio360546_PlaylistManager.EXTRA_STATUS,
							status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(result);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist being
			// expanded.
			Playlist playlist = currentPlaylist;
			String currentlyLoadedPlaylistId = null;
			if (playlist != null) {
				currentlyLoadedPlaylistId = playlist.id;
				Playlist result = null;
				// All four resource extras are needed. A missing one reads as 0, which is no valid
				// resource ID, and getStringArray then throws.
				final int filesResId = intent.getIntExtra(
						Audio360546_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						Audio360546_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent
						.getIntExtra(
								Audio360546_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								Audio360546_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
								0);
				final String filename = intent
						.getStringExtra(Audio360546_PlaylistManager.EXTRA_FILENAME);
				// A null filename still reads the extra, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!""
						.equals(filename)) ? intent
						.getBooleanExtra(
								Audio360546_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false) : false;
				// A cancel received before this point skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] newFileNames = resources
										.getStringArray(filesResId);
								String[] newTitles = resources
										.getStringArray(titlesResId);
								String[] newDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] newTrackTypes = resources
										.getStringArray(trackTypesResId);
								// The id and name come through the constructor, and these fields
								// carry the remaining playlist attributes into the expanded
								// result.
								expander.url = playlist.url;
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.type = playlist.type;
								expander.folder = playlist.folder;
								result = expander.addTracks(newFileNames,
										newTitles, newDescriptions,
										newTrackTypes).build();
							}
						}
					}
				}
				// A result from a cancelled expansion is dropped, and currentPlaylist keeps the
				// unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentlyLoadedPlaylistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Upon intent completion, notify the listeners
					// of the new playlist and save it on disk if so requested
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent expandSucceededIntent = new Intent();
						expandSucceededIntent.setAction(Audio360546_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						expandSucceededIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success and before the broadcast is sent.
						currentPlaylist = result;
						expandSucceededIntent.putExtra(
								Audio360546_PlaylistManager.EXTRA_PLAYLIST_ID,
								result.id);
						localBroadcastManager.sendBroadcast(expandSucceededIntent);
					}
					// Runs after the broadcast on the same worker thread, so the status moves
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentlyLoadedPlaylistId);
				}
			} else {
				// No playlist loaded that could be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the current playlist to the supplied file
			Playlist playlist = currentPlaylist;
			final String filename = intent
					.getStringExtra(Audio360546_PlaylistManager.EXTRA_FILENAME);
			// A null current playlist or an empty filename ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, the state has already been set by onStartCommand()
		}
	}

	/**
	 * Returns null on cancel, loader error, stale file, missing file or I/O failure. Cancel and
	 * loader error leave the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load. With the one-day default, a file
				// modified 25 hours before that gives an age of 90,000,000 ms against a limit of
				// 86,400,000 ms, so it is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long age = now - loader.lastModified;
				// A negative age, meaning a modification time after the load started, also counts
				// as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so that every path not reaching a successful save broadcasts an error:
		// null playlist, null or empty filename, or IOException.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it. onDestroy does not cancel while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio360546_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Audio360546_PlaylistManager.EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns. The
	 * value also outlives the process, including an unfinished LOADING or EXPANDING.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, not the field, so it works without a service instance. Returns
	 * UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Generates an intent that will load the playlist file supplied in
	 * <code>filename</code> without an age limit
	 * 
	 * @param context
	 *            context
	 * @param filename
	 *            filename
	 * @return An <code>Intent</code> with the action
	 *         <code>ACTION_LOAD</code>
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio360546_PlaylistManager.class);
		result.putExtra(Audio360546_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, which is why the filename is loaded
		// without an age limit.
		result.putExtra(Audio360546_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * The status extra is always added and holds the status that was just set. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentlyLoadedPlaylistId) {
		Intent result = new Intent();
		result.setAction(Audio360546_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		if (filename != null) {
			result.putExtra(Audio360546_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (currentlyLoadedPlaylistId != null) {
			result.putExtra(Audio360546_PlaylistManager.EXTRA_PLAYLIST_ID,
					currentlyLoadedPlaylistId);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(Audio360546_PlaylistManager.EXTRA_STATUS, status.name());
		localBroadcastManager.sendBroadcast(result);
	}

	public static String getActionPrefix() {
		// Receivers must match ACTION_BASE followed by suffixes such as
		// "broadcast.PLAYLIST_LOADED".
		return ACTION_BASE;
	}
}
