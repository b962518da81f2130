/*
 * Runs playlist work (loading a saved file, expanding the current playlist from string-array
 * resources, and saving) one request at a time on the IntentService worker thread. Each result is
 * reported as a local broadcast. The progress state is kept in a field and also written to shared
 * preferences, so other components can read it through the static getStatus helpers. A static
 * field holds the current playlist: EXPAND and SAVE read it, and the load and expand broadcasts
 * replace it. A CANCEL intent is acted on in onStartCommand on the main thread, where it sets a
 * flag and cancels whichever loader or builder is active.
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

public class Audio360543_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is reachable from callers through
	 * the setter and getter.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean stopRequested = false;

	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Holds the builder and loader in use, so onDestroy and a CANCEL intent can reach them from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	/**
	 * Kept in step with the shared preferences copy by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX = "com.brameria.laguendangstaruniapopuler" + ".Audio360543.PlaylistManager.";
	// extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.brameria.laguendangstaruniapopuler" + ".PlaylistManager.";
	/**
	 * Name of the preferences file holding the persisted "STATUS" key.
	 */
	private static final String PREFS_NAME = "com.brameria.laguendangstaruniapopuler" + ".Audio360543.PlaylistManager";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	public Audio360543_PlaylistManager() {
		super("Audio360543_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so an in-progress save is not
		// cancelled on destroy; the builder is cancelled in every state.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL must be caught here because onHandleIntent runs queued intents in order and
			// would only see it after the current work ended.
			if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				stopRequested = true;
				if(playlistLoader != null) {
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}		
		// Every intent, CANCEL included, is still queued; CANCEL then reaches onHandleIntent as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;	
		final String action = intent.getAction();
		
		if((ACTION_PREFIX + "action.LOAD").equals(action)) {
			Playlist loadedPlaylist = null;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The default of 86400000 ms is 24 hours; a value of 0 or less turns the age check
			// off, as createLoadIntent does.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
				// Checked after the blocking load, because a cancel can arrive from the main
				// thread while the file is being read.
				if(stopRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} 
			// Null covers the STALE, NOT_FOUND and ERROR_LOADING cases and a cancelled or failed
			// load; the status extra tells receivers which one happened.
			if(loadedPlaylist == null) {
				// the saved playlist could not be loaded, broadcast that
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			}
			
		} else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Snapshot of the static field, which the expanded broadcast later replaces.
			final Playlist sourcePlaylist = currentPlaylist;
			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistID = sourcePlaylist.id;
			Playlist expandedPlaylist = null;
			
			final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// An empty filename forces no save; a null filename can still request a save, which
			// savePlaylist then reports as ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
			// Only a cancel that arrives before this point is caught by the flag; a later one is
			// seen through the builder's isCancelled below.
			if(stopRequested) { // Cancel before creating the playlist builder if requested
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if(sourcePlaylist != null) {
				final Resources res = getResources();
				if(res != null) {
					playlistBuilder = createPlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if(playlistBuilder != null) {
						final String files[] = res.getStringArray(filesResId);
						final String titles[] = res.getStringArray(titlesResId);
						final String descs[] = res.getStringArray(descriptionsResId);
						final String types[] = res.getStringArray(trackTypesResId);
						playlistBuilder.description = sourcePlaylist.description;
						playlistBuilder.url = sourcePlaylist.url;
						playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
						playlistBuilder.createdAt = sourcePlaylist.createdAt;
						playlistBuilder.folder = sourcePlaylist.folder;
						// Metadata is copied from the source first, so the expanded playlist keeps
						// the same id, title and details and only gains the tracks.
						expandedPlaylist = playlistBuilder										
								.addTracks(files, titles, descs, types)
								.build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled build is reported as
			// cancelled even if it returned a playlist.
			if(playlistBuilder != null && playlistBuilder.isCancelled()) {
				// Cancelled expanding the playlist
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist; currentPlaylist is switched to the
				// expanded one only in the broadcast call below.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if(expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				if(saveAfterExpanding) { // save playlist after expanding?
					savePlaylist(expandedPlaylist, filename);
				}									
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			
		} else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// Saves whatever playlist is current at the time this intent runs, not when it was
			// queued.
			savePlaylist(currentPlaylist, filename);
		} else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}
	
	/**
	 * The time is taken before loading, so the age is measured against the start of the request.
	 * For example, with maxAgeMillis 86400000 and a file modified 3 hours earlier, the age is
	 * 10800000, so the playlist is built and marked FRESH. A lastModified later than now gives a
	 * negative age, which is STALE unless the check is turned off. A missing file gives NOT_FOUND,
	 * and other IO errors give ERROR_LOADING; in both cases null is returned.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = createPlaylistLoader();
		if(playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;					
				} else {
					final long age = now - playlistLoader.lastModified;
					if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// No local playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// Null playlist, null filename and empty filename all fail at once, without creating a
		// loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so onDestroy and CANCEL act on the save rather than
		// on an earlier load.
		playlistLoader = createPlaylistLoader(playlist);
		if(playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * Uses commit rather than apply, so the preference is written before the next step runs.
	 * Callers in other components then see the new state at once through getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 makes loadPlaylistFile accept a file of any age.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		final Intent loadIntent =  new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio360543_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;		
	}
	

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
		// The current playlist is set before the broadcast goes out, so receivers calling
		// getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * The status sent is whatever the field holds, so callers set the status before calling this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if(filename != null) broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}	

	/**
	 * Builders and loaders are created only through these methods, so all construction is in one
	 * place.
	 */
	private Playlist.PlaylistBuilder createPlaylistBuilder(String id, String title ){
		return new Playlist.PlaylistBuilder(id, title);
	}
	
	private Playlist.PlaylistLoader createPlaylistLoader() {
		return new Playlist.PlaylistLoader();
	}
	
	private Playlist.PlaylistLoader createPlaylistLoader(Playlist playlist) {
		return new Playlist.PlaylistLoader(playlist);
	}

}
