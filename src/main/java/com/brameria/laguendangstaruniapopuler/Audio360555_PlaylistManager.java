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
 * Manager service for all playlist-related operations (loading, saving, and expanding).
 */
public class Audio360555_PlaylistManager extends IntentService
{
	// ========================================================================
	// ===== Static/instance member variables
	// ========================================================================
	// === Local Broadcast Manager for sending this service's status broadcasts
	private LocalBroadcastManager localBroadcastManager;

	// === Current playlist
	private static Playlist mCurrentPlaylist;
	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a load or
	 * expand succeeds without being cancelled.
	 */
	static void setCurrentPlaylist(Playlist playlist){ mCurrentPlaylist = playlist; }
	static Playlist getCurrentPlaylist(){ return mCurrentPlaylist; }
	
	// === Is the user forcing the currently executing thread to stop?
	private volatile boolean cancelled;

	// === Helper member variables, to enable this thread to cancel the
	// === underlying loader or builder if the user wants to cancel this thread
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and read or cancel
	 * these while onHandleIntent() uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // ========================================================================
	// ===== Constructors
	// ========================================================================
	public Audio360555_PlaylistManager()
	{ 
		// Names the worker thread that runs onHandleIntent().
		super("Audio360555_PlaylistManager");
	}

    // ========================================================================
	// ===== Public Actions
	// ========================================================================
	public static String getActionPrefix()
	{
		// Every action and broadcast string below begins with this prefix plus "action." or
		// "broadcast.".
		return "com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.";
	}
    
    // ========================================================================
	// ===== Service lifecycle events
	// ========================================================================
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A SAVING status leaves the loader running so the save can finish; an active builder is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		// === Make sure the underlying loader detects that we're going to cancel
		// === - but NOT if we're performing an "uncancellable" save.
		if(this.status != PlaylistStatus.SAVING)
		{
			if((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}

		// === If we're in the middle of expanding, cancel the builder
		if((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}

		// === Finally, give super.onDestroy() a chance to do its thing for us
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL reaches the running job
	 * instead of waiting in the queue behind it. The CANCEL intent is still queued by super, and
	 * onHandleIntent() matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// === Cancel outstanding loads, builds, and saves    	
		if((intent!= null) && "com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    	{
    		cancelled = true;

    		// === Tell file Loader to cancel ASAP if it's running
    		if(playlistLoader != null)
    		{
    			playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    		}
	
    		// === Tell Builder to cancel ASAP if it's running
    		if(playlistBuilder != null)
    		{
    			playlistBuilder.cancel();
    		}

    		// === Clean up this service
    		stopSelf();
    	}
    	
		// === Give our superclass a chance to do its thing
		return super.onStartCommand(intent, flags, startId);
	}

	// ========================================================================
	// ===== IntentService callbacks
	// ========================================================================
	/**
	 * Handles the queued load, expand, and save requests on the worker thread.
	 */ 
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// === Load the playlist specified in the Intent
				final String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) fits in an int
				// before it is widened to long.
				final long maxFileAgeMillis = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if ((fileName != null) && !"".equals(fileName))
				{
					final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxFileAgeMillis);

					// The load counts as cancelled if the flag is set or either helper reports
					// cancellation. That includes a builder left cancelled by an earlier expand in
					// this same service instance.
					if (!this.cancelled && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled())))
					{
						if (loadedPlaylist != null)
						{
							// === Broadcast that the playlist was loaded
							if (loadedPlaylist != null)
							{
								final Intent successIntent = new Intent();
								successIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers see the new playlist
								// through getCurrentPlaylist().
								Audio360555_PlaylistManager.mCurrentPlaylist = loadedPlaylist;
								successIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
								successIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								this.localBroadcastManager.sendBroadcast(successIntent);
							}
						} else
						{
							// === Broadcast that the playlist could not be loaded
							final Intent failedIntent = new Intent();
							failedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist(), such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							failedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS", this.status.name());
							failedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
							this.localBroadcastManager.sendBroadcast(failedIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else
				{
					// Reached when the file name extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// === Use the specifications in the Intent to expand the
				// === current playlist
				final Playlist currentPlaylist = Audio360555_PlaylistManager.mCurrentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;

					// The four ids default to 0 when the extra is absent. The arrays are read from
					// this app's own resources, so the caller must pass ids that exist there.
					final int filesArrayXmlResourceId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayXmlResourceId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayXmlResourceId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayXmlResourceId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist() then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean isSaveConfigured = (!"".equals(filename)) && intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null)
					{
						final Resources senderResources = getResources();
						if (senderResources != null)
						{
							// Kept in a field so onStartCommand() and onDestroy() can cancel the
							// build.
							this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistBuilder != null)
							{
								final String[] newPathsArray = senderResources.getStringArray(filesArrayXmlResourceId);
								final String[] newTitlesArray = senderResources.getStringArray(titlesArrayXmlResourceId);
								final String[] newDescriptionsArray = senderResources.getStringArray(descriptionsArrayXmlResourceId);
								final String[] newTypesArray = senderResources.getStringArray(trackTypesArrayXmlResourceId);

								this.playlistBuilder.creator = currentPlaylist.creator;
								this.playlistBuilder.info = currentPlaylist.info;
								this.playlistBuilder.annotation = currentPlaylist.annotation;
								this.playlistBuilder.image = currentPlaylist.image;
								this.playlistBuilder.folder = currentPlaylist.folder;

								expandedPlaylist = playlistBuilder.addTracks(newPathsArray, newTitlesArray, newDescriptionsArray, newTypesArray).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the playlist as it was before expansion, and before
							// mCurrentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(currentPlaylist);

							if (expandedPlaylist != null)
							{
								// === Broadcast that the playlist was expanded
								final Intent successIntent = new Intent();
								successIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio360555_PlaylistManager.mCurrentPlaylist = expandedPlaylist;
								successIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.localBroadcastManager.sendBroadcast(successIntent);
							}

							// === Also save this playlist if caller requested
							// this
							if (isSaveConfigured)
							{
								// === Save newly expanded playlist to disk
								savePlaylist(expandedPlaylist, filename);
							}

						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.action.SAVE".equals(action))
			{
				// === Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME");
				// A null current playlist or file name ends in an ERROR_SAVING broadcast.
				savePlaylist(Audio360555_PlaylistManager.mCurrentPlaylist, fileName);
			}
		}		
	}  // === End onHandleIntent() method

	// ========================================================================
	// ===== Loading and Saving a Playlist Methods
	// ========================================================================
	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param fileName       File name of the playlist
	 * @param maxAgeMillis   Maximum acceptable age of the playlist.  If this
	 *                       value is 0 or less, the playlist is used whatever
	 *                       its age.
	 * @return the loaded playlist, or null if it is stale, missing, or could
	 *         not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		// === Initialize this object's playlistLoader property, to let
		// === onDestroy() know this playlist loader is still in progress.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist loadedPlaylist = null;
		if(this.playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count toward the
				// playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();

				this.playlistLoader.load(this, fileName);

				// A cancelled or failed load returns null and leaves the status at LOADING.
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed())
				{
					// Example: with maxAgeMillis 86,400,000, an age of 90,000,000 ms is stale. A
					// timestamp in the future gives a negative age, which is also stale.
					final long playlistAge = currentTimeMillis - this.playlistLoader.lastModified;

					// ===========================================================
					// === Is this file too old?
					if((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					// ===========================================================
					// === Either maxAgeMillis is 0, or this playlist is
					// === not stale, so we are good!
					else
					{
						loadedPlaylist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Runs on the worker thread, before onHandleIntent() sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						
					} // === else !stale
					// ===========================================================
				} // === !cancelled() && !error()
			} 
			catch(FileNotFoundException e)
			{
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return loadedPlaylist;
	} // === End loadPlaylist() method

	/**
	 * Saves a playlist and broadcasts the result.
	 * 
	 * @param playlist       Playlist object to save to disk
	 * @param fileName       File name to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
        if((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            this.setStatus(PlaylistStatus.SAVING);
            
    		// Replaces the loader field, so a CANCEL from onStartCommand() is sent to this save.
    		this.playlistLoader = new Playlist.PlaylistLoader(playlist);    		
    		if(this.playlistLoader == null)
    		{
    			return;
    		}    		

    		try
    		{
    			playlistLoader.save(this, fileName);

    			// === Update Manager's status
    			this.setStatus(PlaylistStatus.SAVED);

    			// === Send broadcast about saved playlist
    			final Intent savedIntent = new Intent();
    			savedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			savedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
    			this.localBroadcastManager.sendBroadcast(savedIntent);

    			// Returning here skips the error broadcast below.
    			return;
    		}
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Reached on a null playlist, a null or empty file name, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void setStatus(PlaylistStatus status)
	{		
		this.status = status;
		
		// The status is persisted so other components can read it through getStatus() without
		// holding a reference to the service.
		SharedPreferences settings = this.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if(settingsEditor != null)
			{
				settingsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus() call that follows sees the new
				// value.
				settingsEditor.commit();
			}
		}
	}
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{		
			if(settings.contains("STATUS"))
			{
				// The stored name must match a current PlaylistStatus constant; valueOf() throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
    
    /** Is a playlist currently being expanded? */
    static boolean isExpanding(ContextWrapper contextWrapper)
	{
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
    /** Is a playlist currently being expanded or loaded? */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
    
    /** Is a playlist currently being expanded or saved? */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
			
    /** Creates (but does NOT start) a new intent that ties into the playlist loading methods */
    static Intent createLoadIntent(Context context, String fileName){
    	final Intent loadIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.action.LOAD", null, context, Audio360555_PlaylistManager.class);
		loadIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
		// Must be a long: getLongExtra() ignores an int extra and would fall back to the one-day
		// default.
		loadIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // accept a playlist of any age
		return loadIntent;
    }

	/**
	 * Broadcasts an error with the current status and, if given, the file
	 * name and playlist ID.
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360555.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so callers must call setStatus() first.
		errorIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS", this.status.name());
		
		if(fileName != null){
			errorIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null){
			errorIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.localBroadcastManager.sendBroadcast(errorIntent);
	}
	
}
