/*
 * On create, a playlist with no remote tracks is built at once; an expandable one is requested
 * from the screen's playlist manager. The manager first tries the saved file; a
 * PLAYLIST_NOT_LOADED reply triggers an expand that also saves, and the receiver adopts whatever
 * playlist the manager publishes. Playlists pass to the manager through its static setter before
 * startService, and back through its static getter when a broadcast arrives. The screen binds to
 * AudioService between onStart and onStop and shares one playlist instance with it when both
 * belong to the same owner. Track info flows from the context menu, through the waiting dialog
 * whose preparation starts a lookup task, to onTrackInfoReady, which shows dialog 2.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens written for this project (Audio360544, Audio360545 and Audio360555) share: one
 * playlist of tracks, listed with the shared adapter, and played through AudioService when a track
 * is tapped; its track info looked up through the screen's own helpers. An expandable playlist is
 * loaded, expanded and saved by the screen's playlist manager, which answers with local broadcasts.
 * A screen gives its resources, reaches its manager's statics, makes its helpers and keeps the track
 * info fields that they set.
 */
abstract class PlaylistScreen extends AndromoActivity implements AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAITING = 3;
	/**
	 * Group id that marks context menu items belonging to this screen.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Prefix for every extra key sent to a playlist manager; it is the same for all screens, while
	 * the action names use managerPrefix().
	 */
	private static final String EXTRA = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.";

	/**
	 * Static, so one checker serves every screen instance.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private final int titleId;
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int typesId;
	private final int rowLayoutId;
	/**
	 * Used to open bundled tracks when no playlist is held yet.
	 */
	private final String folder;
	/**
	 * Name of the private file in which the manager saves and loads this screen's playlist.
	 */
	private final String filename;

	private RecyclerView trackList;
	/**
	 * After the service connects this may be the service's own instance, so index changes reach
	 * both.
	 */
	private Playlist playlist;
	/**
	 * Set only when onCreate finds the manager idle; while it stays false, onRestart and onStop do
	 * no manager work.
	 */
	private boolean playlistExpandable;
	private AudioService audioService;
	private boolean serviceBound;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null exactly while registered, from onStart to onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Built together with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The track chosen in the context menu; onPrepareDialog reads it when the waiting dialog
	 * opens.
	 */
	private AudioItem pendingTrack;
	/**
	 * The running lookup; it is cancelled when the waiting dialog is cancelled or the screen is
	 * destroyed.
	 */
	private TrackInfoTask loadTask;
	/** Dialog 2's view, while the dialog is kept. */
	View trackInfoView;

	/** The screen's title, its four track arrays, its row layout, asset folder and playlist file. */
	PlaylistScreen(int titleId, int filesId, int titlesId, int descriptionsId, int typesId, int rowLayoutId,
			String folder, String filename) {
		// Resource ids and names come from the concrete screen, so this class holds no per-screen
		// constants.
		this.titleId = titleId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
		this.rowLayoutId = rowLayoutId;
		this.folder = folder;
		this.filename = filename;
	}

	/** The screen's playlist manager and its statics. */
	abstract Class<?> managerClass();

	abstract String managerPrefix();

	abstract boolean isManagerLoadingOrExpanding();

	abstract boolean isManagerSavingOrExpanding();

	abstract PlaylistStatus managerStatus();

	abstract Playlist managerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * The screen's helpers: a stream lookup's listener, a file's details callback, and the runnables
	 * for a bundled file that can't be opened and for no track.
	 */
	abstract TrackInfoFetchTask.DownloadListener streamListener(AudioItem item);

	abstract ItemInfoCallback detailsCallback(AudioItem item);

	abstract Runnable unreadableFileRunnable(AudioItem item);

	abstract Runnable noTrackRunnable();

	/** The URL of the last stream whose status could not be read. */
	abstract String lastFailedUrl();

	abstract boolean isShowingTrackInfo();

	abstract void setShowingTrackInfo(boolean showing);

	/**
	 * Sets the track info fields for a stream: its title, its status ("" without one) and the
	 * item's other text; dialog 2 then shows them.
	 */
	abstract void setStreamInfo(AudioItem item, String title, String status);

	/** Puts the track info fields in dialog 2's view, with showSection. */
	abstract void updateTrackInfoViews();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the builds below, since onStart registers the receiver with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleId);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));

		// Expandable playlists come from the playlist manager; fixed ones are built here.
		if (!isManagerLoadingOrExpanding()) {
			// Only the types array is read to decide this.
			playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
			if (playlistExpandable) {
				// The manager's answer comes back as one of the broadcasts that
				// PlaylistManagerReceiver handles.
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
			else {
				// No track here is a remote playlist, so build() makes no network call on the main
				// thread and cannot return null.
				playlist = newPlaylistBuilder().fromResources(this, filesId, titlesId, descriptionsId, typesId).build();
				refreshTrackList();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
		serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
		// Bound on every start and unbound in onStop; playerConnection shares the playlist once
		// connected.
		bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

		// Guard against a second registration; onStop clears the field after unregistering.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// An EXPANDED status starts a fresh expand, a SAVED one reloads the file; other
			// statuses change nothing.
			PlaylistStatus status = managerStatus();
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The current playlist is saved only when the manager is not already writing, so two saves
		// never overlap.
		if (playlistExpandable && !isManagerSavingOrExpanding()) {
			savePlaylist();
		}
		// Unbinds only after a connection callback has arrived; serviceBound stays false until
		// then.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			// cancel(true) may interrupt the task; clearing the field keeps the handlers from
			// touching it afterwards.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/** The owner id, asset folder and source every playlist of this screen has. */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = folder;
		builder.source = Playlist.Source.AUTOMATIC;
		// The concrete class name is the owner id that isSameAs() compares, so each screen
		// recognizes its own playlist in the service.
		builder.id = this.getClass().getName();
		return builder;
	}

	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
		intent.putExtra(EXTRA + "FILENAME", filename);
		// Passes one day as the max age, in milliseconds, for the manager to use when loading.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
		intent.putExtra(EXTRA + "FILENAME", filename);
		// The manager reads the playlist from its static field, so it has to be set before the
		// service starts.
		setManagerPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// The application context is used here, so the intent does not refer to this activity.
		Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());
		// An empty playlist carrying only the owner id, folder and source; the manager gets the
		// tracks from the resource ids below.
		setManagerPlaylist(newPlaylistBuilder().build());
		intent.putExtra(EXTRA + "FILES_RES_ID", filesId);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titlesId);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// Tells the manager to write the expanded playlist to the file once the expand is done.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** The first call creates the adapter, later calls only swap its playlist. */
	private void refreshTrackList() {
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		// With no adapter yet, one is created that uses this screen as both click listener and
		// context menu creator.
		if (adapter == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, rowLayoutId));
		}
		else {
			adapter.setPlaylist(playlist);
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Taps before the playlist exists, before the service connects, or on a stale index are
		// ignored.
		if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Stored on the playlist object itself, so the adapter and the service see the new current
		// track.
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		// Set before the play intent is sent, so the service starts with these settings.
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		// The play intent also carries the tapped index.
		serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
		startService(serviceIntent);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
		// The item id is set to the track index so that onContextItemSelected can look the track
		// up again.
		AudioItem item = (playlist != null) ? playlist.getItem(selectedIndex) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id is the track index.
			menu.add(GROUP_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
		// Items from other groups, or indexes no longer in the playlist, go to the default
		// handling.
		if (menuItem.getGroupId() != GROUP_TRACK_INFO || item == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The lookup starts when the waiting dialog is prepared.
		pendingTrack = item;
		// Showing the dialog leads to onCreateDialog and onPrepareDialog, which start the lookup.
		showDialog(DIALOG_WAITING);
		return true;
	}

	/** A stream's status came (null when it could not be read): dialog 2 shows it. */
	void onTrackInfoReady(final AudioItem item, final TrackInfo info) {
		// The lookup is over, so a later cancel of the waiting dialog finds nothing to stop.
		loadTask = null;
		pendingTrack = null;
		// Posted, so that removing and showing dialogs happens on the handler's thread whichever
		// thread calls in.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_WAITING);
				String title = item.title;
				String status = "";
				// With null or empty info the title stays the track's own and the status stays "".
				if (info != null && info != TrackInfo.empty()) {
					String newline = System.getProperty("line.separator");
					// Example: the track "Radio" with the song "Song" becomes "Radio", then a
					// blank line, then "Song".
					if (info.getSongTitle().length() > 0) {
						title = item.title + newline + newline + info.getSongTitle();
					}
					// Five lines: online or offline, current and unique listeners, peak, maximum
					// and bitrate.
					status =
							getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
									getString(R.string.metadata_bitrate, info.bitrate);
				}
				// The concrete screen stores these in its fields; onPrepareDialog then puts them
				// into the view.
				setStreamInfo(item, title, status);
				setShowingTrackInfo(true);
				// Removing first makes showDialog call onCreateDialog again, which inflates a
				// fresh view before the fields are filled.
				removeDialog(DIALOG_TRACK_INFO);
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** Shows the title in dialog 2's view, or "no title". */
	void showTitle(String title) {
		// Needs trackInfoView, which exists only after dialog 2 has been created.
		TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		titleView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
	}

	/** Shows a section of dialog 2's view; an empty one is hidden with its heading and rule. */
	void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text count alike: the heading, the rule and the text are all hidden.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** Any path but the URL of the last stream whose status could not be read. */
	private boolean isNewTrackInfo(String path) {
		// A null path never counts as new; the last failed URL gets empty info without a new
		// fetch.
		return path != null && !path.equals(lastFailedUrl());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The field is replaced each time the dialog is created, so the view helpers
				// always write to the dialog on screen.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear the showing flag, so a later prepare leaves the views
				// alone.
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						setShowingTrackInfo(false);
					}
				};
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								setShowingTrackInfo(false);
							}
						})
						.setOnCancelListener(onCancel)
						.create();
			case DIALOG_WAITING:
				// Indeterminate, since the lookup reports no progress.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the lookup and drops the chosen track, so no
						// info dialog follows.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
						}
						pendingTrack = null;
						removeDialog(DIALOG_WAITING);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while the flag says its info is current.
		if (id == DIALOG_TRACK_INFO && isShowingTrackInfo()) {
			updateTrackInfoViews();
		}
		else if (id == DIALOG_WAITING) {
			// The lookup: a stream's status, or a bundled or remote file's tags.
			AudioItem item = pendingTrack;
			// If the chosen track is gone, the screen's no-track runnable handles it.
			if (item == null) {
				handler.post(noTrackRunnable());
			}
			else if (item.type.isLiveStream()) {
				// Live streams are fetched only when the URL is not the one that failed last.
				if (isNewTrackInfo(item.url)) {
					TrackInfoFetchTask streamTask = new TrackInfoFetchTask(streamListener(item));
					loadTask = streamTask;
					streamTask.execute(item.url);
				}
				else {
					// Shows dialog 2 at once with only the title and the item's text.
					onTrackInfoReady(item, TrackInfo.empty());
				}
			}
			else if (item.isAsset()) {
				// Bundled tracks are opened from the assets with the path folder/url, for example
				// audio/a.mp3.
				AssetInfoTask assetTask = new AssetInfoTask(detailsCallback(item));
				loadTask = assetTask;
				try {
					// The playlist's folder wins; the screen's own folder is used only before a
					// playlist exists.
					assetTask.execute(getAssets().openFd((playlist != null ? playlist.folder : folder) + "/" + item.url));
				}
				catch (IOException e) {
					// The asset could not be opened: no task runs, and the screen's runnable
					// reports it.
					loadTask = null;
					pendingTrack = null;
					handler.post(unreadableFileRunnable(item));
				}
			}
			else {
				// Any other track is looked up by its URL.
				MetadataTask metadataTask = new MetadataTask(detailsCallback(item));
				loadTask = metadataTask;
				metadataTask.execute(item.url);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; the cast assumes the binder is a
			// ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The service gets this playlist when it has none; with the same one, all share it.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this screen's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Same owner: the screen takes the service's instance, so index and state
					// changes are shared and the list shows the playing track.
					playlist = servicePlaylist;
					refreshTrackList();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept, so later taps still reach the old reference.
			serviceBound = false;
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded replies are handled alike: the playlist the manager published
			// replaces the screen's.
			if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist loadedPlaylist = managerPlaylist();
				if (loadedPlaylist != null) {
					if (playlist != null) {
						// The user's current repeat and shuffle choices carry over to the new
						// playlist.
						loadedPlaylist.repeatMode = playlist.repeatMode;
						loadedPlaylist.shuffleMode = playlist.shuffleMode;
					}
					// The service takes the new playlist only when it has none or holds one with
					// the same owner; a playlist from another screen stays in the service.
					boolean isPlayingLocal = audioService != null &&
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(loadedPlaylist));
					playlist = loadedPlaylist;
					if (isPlayingLocal) {
						// The service is given this screen's playlist instance, which the list
						// adapter uses too.
						audioService.setPlaylist(playlist);
					}
					refreshTrackList();
				}
			}
			else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resources and saved.
				expandPlaylist();
			}
		}
	}
}
