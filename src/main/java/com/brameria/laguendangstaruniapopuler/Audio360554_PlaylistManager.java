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
 * A helper service that manages a playlist. This includes loading a playlist from
 * a file, expanding it from string array resources and saving it to a file.
 * 
 * Supports the following actions:
 * 
 * - ACTION_LOAD
 * 
 * 		Loads the playlist.
 * 		Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or ERROR when the filename is empty or loading is cancelled.
 * 
 * - ACTION_EXPAND
 * 
 * 		Expands the current playlist.
 * 		Broadcasts PLAYLIST_EXPANDED when done or ERROR when error or cancelled.
 * 		Optionally saves the playlist.
 * 
 * - ACTION_SAVE
 * 
 * 		Saves the loaded playlist to a file of the requested name.
 * 		Broadcasts PLAYLIST_SAVED or ERROR when something went wrong.
 * 
 * - ACTION_CANCEL
 * 
 * 		Cancels the playlist loading and expansion.
 */
public class Audio360554_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ and BROADCAST_ constant below starts with this prefix. The EXTRA_ constants do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.";	
	}
	
	/**
	 * This is the currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * currentPlaylist is static, so it outlives any one service instance and is shared by every
	 * caller in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This is the status of the playlist manager.
	 * 
	 * It can be read by any thread, so must be volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Indicator that cancel has been requested
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is the loader used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * This is the builder used to expand the playlist.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	
	/**
	 * Broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio360554_PlaylistManager() {
		super("Audio360554_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A loader that is saving is left running, so stopping the service does not abandon a save
	 * partway. A running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader and expander
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	
	/**
	 * Override onStartCommand to capture cancel command
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. onHandleIntent handles one
		// intent at a time, so a cancel queued behind a long load would only arrive after that
		// load had finished. Once set, cancelled stays true for the life of this service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION_LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Obtain the flags from the intent else take the default values
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is one day (86,400,000 ms). createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000/*1 day*/);
				// Check filename is OK
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					final Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillis);
					
					// The playlist might be null if an error occurred, it has been cancelled, or it was not found.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistLoaded != null) {
							if (playlistLoaded != null) {
								// Send broadcast message to interested parties
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlistLoaded;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
					} else {
						// It is null and has not been cancelled: not found, stale or failed
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if
						// the loader reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else
			// ACTION_EXPAND
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Check there's already a playlist loaded
				final Playlist current = currentPlaylist;
				if (current == null) {
					// This is an error!!!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = current.id;
					
					// All four resource ids must be supplied. getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						// Get the resource handler
						final Resources resources = getResources();
						if (resources == null) {
							// The playlist stays null
						} else {
							// Create a playlist builder to expand the current playlist
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (playlistExpander != null) {
								// Get the resources
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								
								playlistExpander.directory = current.directory;
								playlistExpander.fileName = current.fileName; 
								playlistExpander.extension = current.extension; 
								playlistExpander.mimeType = current.mimeType;
								playlistExpander.folder = current.folder;
								
								// Build playlist
								playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					
					// Cancellation is tested before the null check, so a cancelled build is
					// reported as CANCELLED_EXPANDING rather than as a failure.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// The playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist == null) {
						// The playlist has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					} else {
						// The playlist is ready
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion.
						// currentPlaylist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(current);

						if (playlist != null) {
							// Send broadcast message to interested parties
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// If saveAfterExpanding has been requested, save the playlist
						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						} 
					}
				}
			} else
			// ACTION_SAVE
			if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current when the intent is handled. If there is
				// none, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			// ACTION_CANCEL
			else 
				if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand 
			}		
		}
	}
	
	/**
	 * Loads the specified playlist if not too old
	 * @param filename 
	 * @param maxAgeMillis The maximum allowed age of the playlist file
	 * @return The loaded playlist if fresh, null if not found, cancelled or too old (stale)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
		// other threads.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the request.
				// Example: with a one-day limit, a file modified 25 hours earlier gives 90,000,000
				// > 86,400,000, which is STALE. A modification time in the future gives a negative
				// age, which is also STALE.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {	
					final long age = now- playlistLoader.lastModified;
					// If maxAgeMillis is zero we don't check the age of the playlist file
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist loaded
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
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
	
	/**
	 * Saves the specified playlist to the specified filename
	 * @param playlistToSave The playlist to save
	 * @param filename The filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Call the loader to save the playlist
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Send broadcast message to interested parties
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	/**
	 * Sets the status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in the volatile field for this instance. It is also committed
		// synchronously to private preferences, so getStatus can read it from other components,
		// even after the service has stopped.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the status
	 * @param contextWrapper
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException
		// if the stored name no longer matches a PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * This reads the persisted status, so it stays EXPANDING if the process ended during an
	 * expansion.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/********************************************************
	 * Intents 
	 ********************************************************/
	/**
	 * Creates an intent to load the specified playlist with no age limit.
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 disables the staleness check in loadPlaylist.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio360554_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	
	/********************************************************
	 *  Broadcasts 
	 ********************************************************/
    
    /**
	 * Specifies the message with the status name, filename and playlist id (if available)  
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		
		// Broadcast ERROR message with the reason
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    
	/********************************************************
	 *  Actions 
	 ********************************************************/
	public static final String ACTION_LOAD = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.CANCEL";

	/********************************************************
	 *  Extras 
	 ********************************************************/
	public static final String EXTRA_FILENAME = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum playlist age in milliseconds. 0 indicates no limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";

	/********************************************************
	 *  Broadcasts 
	 ********************************************************/
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The status name, filename and playlist id (if available) are contained in the extras.
	 */
	public static final String BROADCAST_ERROR = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.ERROR";
	
	
}
