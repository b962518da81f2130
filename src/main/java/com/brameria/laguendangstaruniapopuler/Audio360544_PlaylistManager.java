/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each result as an in-app broadcast. Loading reads a file through a
 * PlaylistLoader, rejects it if it is too old, and otherwise makes it the process-wide current
 * playlist. Expanding rebuilds the current playlist with tracks taken from four resource string
 * arrays and can then save it. Saving writes the current playlist to a file. Each status change is
 * also written to private preferences, so the static helpers can query progress from other
 * components, and expand or save only succeed after a load has set a current playlist.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360544_PlaylistManager extends IntentService {
	
	/**
	 * Process-wide and static, so other classes can read it through the accessors. The service
	 * sets it only after a successful load or expand, and reads it for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Read by broadcastError and onDestroy. The worker thread writes it through setStatus, while
	 * onDestroy runs on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// We keep a reference to these so they can be cancelled.
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker during load and expand.
	 */
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio360544_PlaylistManager() {
		super("Audio360544_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers broadcasts only to receivers registered inside this app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// The loader is only told to cancel when the recorded status is not SAVING, so a save in
		// progress is left to run.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isLoading() || loader.isSaving())
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		
		if (builder != null)
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a loader or builder while the worker is still busy with an earlier job. The
			// cancel intent itself is still queued by super and reaches the empty branch in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// A request to cancel a previous job.
				cancelled = true;

				if (loader != null)
					loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				if (builder != null)
					builder.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getActionPrefix() {
		return "com.brameria.laguendangstaruniapopuler.Audio360544.PlaylistManager.";
	}

	private static final String PREFIX = getActionPrefix();
	
	/**
	 * Preferences file whose only key, "STATUS", is written by setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "com.brameria.laguendangstaruniapopuler.Audio360544.PlaylistManager";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1440 * 60 * 1000 = 86,400,000 ms, one day. A value of 0 turns off the
			// staleness check, and createLoadIntent passes 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);
			
			// A null or empty filename is reported as ERROR_LOADING without touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Returns a playlist only when the file loaded and is fresh. The next check then
			// treats a cancel from any source (flag, loader or builder) as CANCELLED_LOADING, even
			// if a playlist came back.
			Playlist newPlaylist = handleLoadPlaylist(filename, maxAgeMillis);
			
			// Check if we were cancelled...
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (newPlaylist == null) {
				// The extra carries whatever status handleLoadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure without
				// throwing.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			else if (newPlaylist != null) {
				// Sanity check...
				if (newPlaylist == null) {
					return;
				}
				
				// Notify listeners that the playlist has been loaded...
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is swapped before the broadcast is sent, so a receiver
				// calling getCurrentPlaylist sees the new one.
				currentPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String lastPlaylistId = null;
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			boolean saveAfterExpanding = false;
			if (oldPlaylist != null) {
				lastPlaylistId = oldPlaylist.id;
				
				// An id left at 0 has no matching resource, so callers must supply all four array
				// ids for the expand to go through.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Saving after expanding needs the extra set to true and a filename other than "".
				// A missing (null) filename still passes this test and then ends as ERROR_SAVING
				// in handleSavePlaylist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// It's possible that we want to *only* do the expanding, and keep the 
				// playlist in memory only.
				saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Report a cancel status instead of expanding if we were cancelled...
				if (!cancelled) {
					if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel it
							// mid-build. The new playlist keeps the old id and title and copies
							// author, artwork, genre, version and folder from the old one.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								builder.author = oldPlaylist.author;
								builder.artwork = oldPlaylist.artwork;
								builder.genre = oldPlaylist.genre;
								builder.version = oldPlaylist.version;
								builder.folder = oldPlaylist.folder;
								newPlaylist = builder.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
				}
				else {
					// A cancel that arrived before the build starts is reported with the old
					// playlist's id.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Check if the builder was cancelled...
			if (builder != null && builder.isCancelled()) {
				// A cancel during the build is reported with the id captured before building,
				// because newPlaylist may be unset.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylistId);
				return;
			}

			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, lastPlaylistId);
				return;
			}
			else {
				// Sanity check...
				if (newPlaylist == null) {
					return;
				}
				
				// AudioService hears about the old, unexpanded playlist before currentPlaylist is
				// replaced a few lines below.
				setStatus(PlaylistStatus.EXPANDED);

				// Tell the audio service about the old (unexpanded) playlist...
				AudioService.onPlaylistExpanded(oldPlaylist);
				
				// Notify listeners that the playlist has been expanded...
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
				
				// Runs in the same worker call, so the SAVED (or error) broadcast always follows
				// the EXPANDED one.
				if (saveAfterExpanding) {
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					handleSavePlaylist(newPlaylist, filename);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever is current. If nothing has been loaded, handleSavePlaylist gets null
			// and reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			handleSavePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	private Playlist handleLoadPlaylist(String filename, long maxAgeMillis) {
		Playlist resultPlaylist = null;
		// Stored in the field so a cancel from the main thread can set its command while load()
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					boolean staleFile = false;
					long lastModified = loader.lastModified;
					long age = now - lastModified;
					// For example, with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms
					// before now, age exceeds the limit, so the result is STALE and null is
					// returned. A negative age (modification time in the future) is also stale,
					// and a maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						staleFile = true;
					if (staleFile) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						resultPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(resultPlaylist);
					}
				}

			} catch (FileNotFoundException e) {
				// This handler has to precede the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return resultPlaylist;
	}

	private void handleSavePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets onDestroy see a saving loader, which it leaves alone while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Notify listeners that the playlist has been saved...
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, which is acceptable on the worker thread, so getStatus called
	 * from elsewhere right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value, so it reflects the last status written even after the service
	 * instance is gone. It returns UNKNOWN when the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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
	 * Max age 0 makes the load accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio360544_PlaylistManager.ACTION_LOAD, null, context, Audio360544_PlaylistManager.class);
		intent.putExtra(Audio360544_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio360544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * The broadcast carries the status field as it stands, so each caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
