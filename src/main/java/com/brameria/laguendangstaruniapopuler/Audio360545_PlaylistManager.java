/*
 * Runs as a background IntentService that loads, expands and saves playlists on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL actions built from a shared prefix. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll progress through getStatus and its helpers. Outcomes go out as local broadcasts. The loaded
 * or expanded playlist is kept in a static field that later EXPAND and SAVE requests read. CANCEL
 * is caught in onStartCommand on the main thread, which sets a flag and cancels the loader or
 * builder the worker thread is using.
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

public class Audio360545_PlaylistManager extends IntentService {
	private static final String sPreferencesName = 
			"com.brameria.laguendangstaruniapopuler.Audio360545.PlaylistManager"; //$NON-NLS-1$
	private static final String sActionPrefix = sPreferencesName + "."; //$NON-NLS-1$
	/**
	 * Extras use this prefix, not sActionPrefix, so senders and receivers of extras must build
	 * keys from this string.
	 */
	private static final String sExtraPrefix = 
			"com.brameria.laguendangstaruniapopuler.PlaylistManager.extra."; //$NON-NLS-1$

	public static String getActionPrefix() {
		return sActionPrefix;
	}
	
	/**
	 * Static, so it is shared by every instance of the service. LOAD and EXPAND set it on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio360545_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and not cleared, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio360545_PlaylistManager() {
		super("Audio360545_PlaylistManager"); //$NON-NLS-1$
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader is not told to cancel while status is SAVING, so a save in progress is left to
		// finish; otherwise an active load or save is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {

			playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		}
		if (playlistExpander != null 
				&& ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here, before the intent is queued, because onHandleIntent runs
			// requests one at a time and would only see it after the current job ended.
			if ((sActionPrefix + "action.CANCEL").equals(action)) { //$NON-NLS-1$
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
					
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();					
				}
				
				stopSelf();
			}
		}

		// CANCEL intents are still passed on and queued, but onHandleIntent does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((sActionPrefix + "action.LOAD").equals(action)) { //$NON-NLS-1$
				// The status is written before the extras are checked, so pollers see LOADING even
				// when the request ends in an error.
				updateStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent
						.getStringExtra(sExtraPrefix + "FILENAME"); //$NON-NLS-1$
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the freshness check off.
				final long maxAgeMillis = intent
						.getLongExtra(sExtraPrefix + "MAX_AGE_MILLISECS", //$NON-NLS-1$ 
								DateUtils.DAY_IN_MILLIS);
				
				if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation wins over the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
						
					} else if (playlist != null) {
						if (playlist != null) {	
							final Intent messageIntent = new Intent();
							messageIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							
							messageIntent.putExtra(sExtraPrefix + "FILENAME", fileName); //$NON-NLS-1$
							messageIntent.putExtra(sExtraPrefix + "PLAYLIST_ID", playlist.id); //$NON-NLS-1$

							broadcastManager.sendBroadcast(messageIntent);
						}
						
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						messageIntent.putExtra(sExtraPrefix + "STATUS", status.name()); //$NON-NLS-1$
						messageIntent.putExtra(sExtraPrefix + "FILENAME", fileName); //$NON-NLS-1$

						broadcastManager.sendBroadcast(messageIntent);
					}					
				}

				return;
				
			} else if ((sActionPrefix + "action.EXPAND").equals(action)) { //$NON-NLS-1$
				updateStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist already in the static field, set by a prior load or by
				// setCurrentPlaylist; otherwise it fails with ERROR_EXPANDING.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String fileName = null;
				boolean saveAfterExpanding = false;
				
				if (oldPlaylist != null) {					
					playlistId = oldPlaylist.id;
					filesResourceId = intent.getIntExtra(
							sExtraPrefix + "FILES_RES_ID", 0); //$NON-NLS-1$ 
					titlesResourceId = intent.getIntExtra(
							sExtraPrefix + "TITLES_RES_ID", 0); //$NON-NLS-1$ 
					descriptionsResourceId = intent.getIntExtra(
							sExtraPrefix + "DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$ 
					trackTypesResourceId = intent.getIntExtra(
							sExtraPrefix + "TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$ 
					fileName = intent.getStringExtra(
							sExtraPrefix + "FILENAME"); //$NON-NLS-1$
					// A null file name passes the empty check, so it can request a save that
					// savePlaylist then rejects with ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) //$NON-NLS-1$
							&& intent.getBooleanExtra(
									sExtraPrefix + "SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$ 
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				
				// The cancel flag is checked before building so an early CANCEL skips reading the
				// resources.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylist.id);
					return;
					
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// Kept in a field so CANCEL and onDestroy can cancel the build while it
						// runs.
						playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypesStrings = resources.getStringArray(trackTypesResourceId);
							
							// The expanded playlist takes the old one's id, title, location and
							// owner data, so it replaces that playlist rather than becoming a new
							// one.
							playlistExpander.rootDir = oldPlaylist.rootDir;
							playlistExpander.ownerId = oldPlaylist.ownerId;
							playlistExpander.fileName = oldPlaylist.fileName;
							playlistExpander.extra = oldPlaylist.extra;
							playlistExpander.folder = oldPlaylist.folder;
							
							// The four string arrays are passed to addTracks side by side.
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStrings)
									.build();
							
						}						
					}
				}
				
				// A cancelled build reports CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {					
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					
				} else if (expandedPlaylist != null) {					
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the old playlist before the static field is replaced.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						messageIntent.putExtra(sExtraPrefix + "PLAYLIST_ID", expandedPlaylist.id); //$NON-NLS-1$

						broadcastManager.sendBroadcast(messageIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
					
				} else {					
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				
				return;
				
			} else if ((sActionPrefix + "action.SAVE").equals(action)) { //$NON-NLS-1$
				updateStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. A missing playlist or file name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(sExtraPrefix + "FILENAME")); //$NON-NLS-1$
				return;
				
			} else if ((sActionPrefix + "action.CANCEL").equals(action)) { //$NON-NLS-1$
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist from disk if it is fresh.
	 * 
	 * @param fileName name of the playlist file
	 * @param maxAgeMillis maximum age in milliseconds
	 * @return the Playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		// Stored in the field so CANCEL and onDestroy can reach the loader while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so age is measured from when the request
				// started.
				final long currentTime = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					final long age = currentTime - playlistLoader.lastModified;

					// With maxAgeMillis of one day (86,400,000) and a file modified two days
					// earlier, age is about 172,800,000, which is too old, so the result is STALE
					// and null. A negative age, meaning a timestamp in the future, is also stale.
					// A maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, not stale or failed ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (final FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this saving loader; the SAVING status keeps it
			// from being cancelled there.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					
					final Intent messageIntent = new Intent();
					messageIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					messageIntent.putExtra(sExtraPrefix + "FILENAME", fileName); //$NON-NLS-1$
					broadcastManager.sendBroadcast(messageIntent);
					
					// Only success returns early; every failed check or IOException falls through
					// to the error report below.
					return;
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is also written to preferences so other components can read it through
		// getStatus without holding this service. commit writes synchronously, so a read made
		// right after sees the new value.
		final SharedPreferences preferences = getSharedPreferences(sPreferencesName, MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
				.getSharedPreferences(sPreferencesName, MODE_PRIVATE);

		// With no stored status the result stays UNKNOWN, for example before any request has run.
		if (preferences != null && preferences.contains("STATUS")) { //$NON-NLS-1$
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		}

		return status;
	}	
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}	
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadPlaylist = 
				new Intent(sActionPrefix + "action.LOAD", //$NON-NLS-1$
						null,
						context, Audio360545_PlaylistManager.class);

		loadPlaylist.putExtra(sExtraPrefix + "FILENAME", //$NON-NLS-1$
				fileName);
		loadPlaylist.putExtra(sExtraPrefix + "MAX_AGE_MILLISECS", //$NON-NLS-1$
				0 * DateUtils.MINUTE_IN_MILLIS);
		return loadPlaylist;
	}

	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(sActionPrefix + "broadcast.ERROR"); //$NON-NLS-1$
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the latest status from updateStatus, so receivers can tell a cancel, a missing
		// file, a stale file or a failure apart under this one action.
		messageIntent.putExtra(sExtraPrefix + "STATUS", status.name()); //$NON-NLS-1$
		
		if (fileName != null) {
			messageIntent.putExtra(sExtraPrefix + "FILENAME", //$NON-NLS-1$
					fileName); 
		}
		
		if (playlistId != null) {
			messageIntent.putExtra(sExtraPrefix + "PLAYLIST_ID", //$NON-NLS-1$
					playlistId);
		}
		
		broadcastManager.sendBroadcast(messageIntent);
	}
}
