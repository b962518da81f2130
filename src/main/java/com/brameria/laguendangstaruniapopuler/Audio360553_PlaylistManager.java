/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a saved
 * playlist through a Playlist.PlaylistLoader and drops it if too old, EXPAND builds a full
 * playlist from the static current playlist plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its status in a volatile field and in private
 * shared preferences, so the static helpers can read it from any ContextWrapper. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it can flag the running loader and builder.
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
 * PlaylistManager handles as a service the work involved in
 * loading, expanding or saving the Playlist.
 * Status information is stored in the shared preferences and passed back
 * via LocalBroadcastManager and its broadcast Actions.
 */
public class Audio360553_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance; replaced after each successful load or expansion,
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each loadPlaylist or savePlaylist call; kept so onStartCommand and onDestroy can
	 * cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		//get the local broadcast manager used for the status broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish while status is SAVING, so a file being
		// written is not cut off.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only reach it after the current request had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the same loader and builder again
				// under its own conditions.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio360553_PlaylistManager() {
		super("Audio360553_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always passes
				// 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename ends the request at once, and broadcastError leaves
				// out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					//load the playlist within this thread, and get the result
					final Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
					//make sure wasn't cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so a cancelled load reports
						// CANCELLED_LOADING whether or not a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							//send a broadcast that the playlist is finished loading
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the new playlist; status stays FRESH as set
							// in loadPlaylist.
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
					} else {
						//send a broadcast that the playlist is not loaded
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader reported failure without throwing.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				//the current playlist is the one to be expanded
				Playlist assetDefinedPlaylist = currentPlaylist;
				if (assetDefinedPlaylist != null) {
					playlistId = assetDefinedPlaylist.id;
					// Callers must supply all four resource ids, because the default of 0 is
					// passed on to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because only the empty string is excluded;
					// savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					//expand the playlist within this thread
					Playlist expandedPlaylist = null;
					// Returning here leaves currentPlaylist untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, assetDefinedPlaylist.id);
						return;
					} else {
						//expand the playlist if the playlist and resources exist
						if (assetDefinedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								//create the PlaylistExpander instance
								playlistExpander = new Playlist.PlaylistBuilder(
										assetDefinedPlaylist.id, assetDefinedPlaylist.title);
								if (playlistExpander != null) {
									final String[] files = 
											res.getStringArray(filesResId);
									final String[] titles = 
											res.getStringArray(titlesResId);
									final String[] descriptions = 
											res.getStringArray(descriptionsResId);
									final String[] trackTypes = 
											res.getStringArray(trackTypesResId);
									//pass extra properties from assetDefinedPlaylist:
									playlistExpander.description = assetDefinedPlaylist.description;
									playlistExpander.category = assetDefinedPlaylist.category;
									playlistExpander.author = assetDefinedPlaylist.author;
									playlistExpander.artwork = assetDefinedPlaylist.artwork;
									playlistExpander.folder = assetDefinedPlaylist.folder;
									//expand into playlist
									expandedPlaylist = 
											playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					//make sure wasn't cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						//send a broadcast that the playlist is finished expanding
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, since currentPlaylist
						// is replaced only below.
						AudioService.onPlaylistExpanded(assetDefinedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
						//then save it if requested
						if (saveAfterExpanding) {
							// Saving starts after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is not cancelled or failed and the file is young
	 * enough; every other outcome returns null with the status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					//ignore if older than max age
					//a maxAgeMillis of 0 or less ignores the age
					final long age = now - playlistLoader.lastModified;
					// Example: maxAge 86400000 and a file modified 90000000 ms before now gives
					// age 90000000, which exceeds maxAge, so the result is STALE and null; a
					// negative age, meaning a modification time after now, is stale too.
					if (maxAgeMillis > 0 && 
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException fnfx) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Success returns early; any other path, whether null or empty arguments or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onStartCommand target this save; onDestroy skips
			// cancelling it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(newIntent);
				return;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preference together, so getStatus in other components sees
	 * the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored value rather than the instance field, so it works without a running service
	 * and returns UNKNOWN until a status has first been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The prefix is the base of every action and broadcast name, so receivers can build matching
	 * filters.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent used to LOAD a saved Playlist
	 * <P>
	 * @param context the Context used to create the Intent
	 * @param filename the filename of the playlist to load
	 * 
	 * @return the Intent for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		//create the intent
		Intent intent = new Intent(Audio360553_PlaylistManager.ACTION_LOAD, null, context,
				Audio360553_PlaylistManager.class);
		//set extras
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so a saved file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Broadcasts an error
	 * <P>
	 * @param filename filename involved in the error
	 * @param playlistId playlistid involved in the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status the caller set just before, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(newIntent);
		return;
	}

	//the action prefix used as a base for this class's ACTIONs and BROADCAST Actions.
	private static final String ACTION_PREFIX = "com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager"+".";
	//ACTION constants
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	//extras for the LOAD action
	private static final String EXTRA_FILENAME = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.FILENAME";
	//optional extra for the LOAD action - createLoadIntent specifies an age of 0
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.MAX_AGE_MILLISECS";
	//extras for the EXPAND action
	private static final String EXTRA_FILES_RES_ID = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//extras for broadcasting errors
	private static final String EXTRA_STATUS = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brameria.laguendangstaruniapopuler"+".PlaylistManager.extra.PLAYLIST_ID";
	//BROADCAST Action strings
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	//default maximum age (one day) for a saved playlist to be used
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	//used for storing status
	private static final String SHARED_PREFERENCE_NAME ="com.brameria.laguendangstaruniapopuler"
		+".Audio360553.PlaylistManager";

}
