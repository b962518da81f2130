/*
 * Runs an audio playlist screen: a track list, a control bar with a seek bar, an options menu and
 * per-track context menus. Playback lives in AudioService, which is bound in onStart and unbound
 * in onStop; the activity hands it the Playlist, sends it action intents and redraws from its
 * local broadcasts. Expandable playlists are loaded, expanded and saved by
 * Audio360549_PlaylistManager, which returns results through a static slot plus a broadcast to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in a named preferences file. Ringtone
 * requests pass the write-settings screen and the storage permission before SetRingtoneService
 * starts.
 */
package com.brameria.laguendangstaruniapopuler;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button, and as the adapter's ClickListener and
 * ContextMenuCreator, so a row tap reaches onItemClick and a long press reaches
 * onCreateTrackContextMenu with the row position.
 */
public class Audio360549 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator {
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable hands it this activity and the
	 * "material" key on each call.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the activity-managed dialogs; showDialog and removeDialog use them, and
	 * onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int WAITING_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, sent to the playlist manager as the maximum
	 * age of a saved playlist file.
	 */
	private static final long TWENTY_FOUR_HOURS = 86400000L;

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio360549_activity_title);
	}
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the views, restores dialog, title and refresh-animation state from the bundle, then
	 * decides where the playlist comes from. Binding to AudioService and registering the broadcast
	 * receivers wait until onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers through it, and before
		// onStop, which unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio360549_activity_title);

		// The control bar is inflated from a stub; when the layout has no stub, the findViewById
		// calls below simply look for the controls in the main layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The id declared in the inflated layout is kept instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView is used without null checks here and in playTrack, so the layout must
		// provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not yet read; the share fallbacks pass it to
		// AppInfo.getAppName.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// True when the saved state had the info dialog open or a fetch in flight; it selects the
		// playlist age limit further down.
		boolean isShowingTrackInfoOrGettingTrackInfo;

		if (savedInstanceState != null) {
			isShowingTrackInfoOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfoOrGettingTrackInfo;

			// The value saved under "LastBad7Html" is the URL isNewTrack compares against, so a
			// live stream URL equal to it keeps skipping the info fetch after rotation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled pendingItem means a fetch was still running when the state was saved;
			// its presence alone counts as showing track info for the age choice below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isShowingTrackInfoOrGettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Pushing the restored text through setTrackTitle both refills the title view and
			// keeps statusText for the next save.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can start the refresh animation once the menu, and
			// with it refreshItem, exists again.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isShowingTrackInfoOrGettingTrackInfo = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no track was requested; refreshAdapter or onServiceConnected plays a
			// non-negative index once both a playlist and the service are present, then resets it
			// to -1.
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, its result arrives as a broadcast to
		// PlaylistManagerReceiver, so no new request is made; otherwise the resource arrays decide
		// whether the playlist is expandable.
		if (!Audio360549_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio360549_track_types, R.array.Audio360549_track_files);
			if (playlistExpandable) {
				// The playlist is auto-expanding. Load it with no age limit while track info
				// is showing or being fetched, otherwise accept a copy up to a day old.
				needRefresh = true;
				// showingTrackInfo was already set from the bundle, so on a fresh start both terms
				// are false and the one-day limit applies; after a rotation with the dialog up, 0
				// is sent.
				loadPlaylist(!showingTrackInfo && !isShowingTrackInfoOrGettingTrackInfo ? TWENTY_FOUR_HOURS : 0L);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio360549/playlist_827791_647284_360549";
				builder = builder.fromResources(this,
					R.array.Audio360549_track_files,
					R.array.Audio360549_track_titles,
					R.array.Audio360549_track_descriptions,
					R.array.Audio360549_track_types);
				builder.source = Playlist.Source.AUTOMATIC;
				// Modes come from the saved preferences, so a rebuilt list keeps the user's last
				// shuffle and repeat choice.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		} else {
			// After recreation the flags restored from the bundle are kept; only a fresh start
			// recomputes them, and needRefresh follows playlistExpandable so the refresh item
			// appears only for expandable lists.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio360549_track_types, R.array.Audio360549_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio360549_PlaylistManager.isExpanding(this)) {
				// Start a refresh animation if items are being loaded.
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyColors derive colors from the toolbar theme; onToolbarSwatchReady later
		// calls it again with a swatch text color.
		applyColors(-1);
	}

	/**
	 * The parameter shadows the accentColor field. With -1, activeColor becomes the contrast color
	 * of the toolbar theme's primary color; otherwise the given color is used as is. inactiveColor
	 * is then a muted blend of that primary color and activeColor, applied only to the shuffle and
	 * repeat indicators.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) { // Not yet set
			int resId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute, activeColor keeps its previous value, which on
			// the first call is the field initializer.
			if (resId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, resId));
			}
		} else {
			activeColor = accentColor;
		}
		// Starts equal to activeColor so the indicators still get a tint when the theme lookup
		// below finds nothing.
		inactiveColor = activeColor;

		// Blend the inactive color from the toolbar theme.
		int resId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, resId), activeColor);
		}

		// Use it for the play and pause buttons.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Use it for the track title.
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Use it for the current time.
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Use it for the next/previous arrows.
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply an inactive color to the shuffle and repeat indicators.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Use it for the total time.
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * -1 stands for no swatch: the control bar background changes only for a real color, but
	 * applyColors always runs, falling back to theme colors when swatchTextColor is also -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.swatchColor);
			}
		}

		applyColors(swatchTextColor);
	}

	/**
	 * Lower-casing the constant yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to AudioService and registers three local receivers, each step guarded so a repeated
	 * onStart does not bind or register twice; onStop reverses every step.
	 */
	@Override protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first is still pending, since serviceBound
		// only turns true in onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for the Audio Service's state and progress broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Start listening for the broadcast from the Set Ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for changes affecting the current playlist.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the bar from whatever service reference is held; onServiceConnected calls it
		// again once the binding completes.
		updateSeekBar();
	}

	/**
	 * Only expandable playlists react to a restart: an EXPANDED status re-runs the expansion and
	 * skips the rest, a SAVED status reloads the file with the one-day limit, and any other status
	 * leaves the current list alone.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio360549_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TWENTY_FOUR_HOURS);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Persists the first fully visible row and the playlist's player state each time the activity
	 * leaves the foreground, so refreshAdapter can scroll back to that row.
	 */
	@Override protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saving is skipped while the manager is saving or expanding; expandPlaylist already asks for
	 * a save after expanding.
	 */
	@Override protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio360549_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) may interrupt the sync thread; doInBackground also checks isCancelled
		// between items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags reset so the next onStart binds again; audioService itself stays referenced
		// until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Stop listening to the Audio Service's broadcasts.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for ringtone set notifications.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist changes.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these forces setTrackTitle and updateSeekBar to look the views up again after a
		// restart, and makes updateSeekBar reload the title from the service.
		titleView = null;
		seekBar = null;

		/*
		 * Shut down the refresh animation so it doesn't
		 * cause a leak.
		 */
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running track info fetch and clears its item before the activity goes away;
	 * stopping the BlinkTimer keeps it from toggling the current time view afterward.
	 */
	@Override protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		stopBlinking();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being torn down for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is written only while the
	 * info dialog is shown; otherwise the key is absent and onCreate reads the default 0.
	 */
	@Override public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/*
	 * Starts the playlist expansion service.
	 */
	private void expandPlaylist() {
		// The manager takes the playlist shell (folder, modes, id) from its static slot and the
		// four resource ids from the extras, and answers with PLAYLIST_EXPANDED or ERROR;
		// PlaylistManagerReceiver stops the animation started at the end here.
		Intent expandIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio360549_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Audio360549/playlist_827791_647284_360549";
		playlistBuilder.source = Playlist.Source.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = this.getClass().getName();

		// Placed in the static slot before the start request is sent, since the intent carries
		// only resource ids, flags and the file name.
		Audio360549_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio360549_track_files);
		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio360549_track_titles);
		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio360549_track_descriptions);
		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio360549_track_types);

		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360549_playlist.json");
		// With this flag the expanded list is also written to Audio360549_playlist.json, which is
		// why onStop skips its own save while an expansion runs.
		expandIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/*
	 * Refresh the adapter. This is called when the playlist is changed.
	 */
	private void refreshAdapter() {
		// Called whenever playlist is replaced. The first call creates the adapter; later calls
		// swap the playlist into the existing one so the RecyclerView keeps its adapter.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360549));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's private file written by savePlaybackState, separate
		// from the named file that holds the shuffle and repeat modes.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without both a playlist and the service, autoPlayIndex is left untouched for
		// onServiceConnected to use.
		if (playlist != null && audioService != null) {
			// The intent's AutoPlayTrack index is used once, then reset to -1. It plays only when
			// the service is stopped or is paused on a different playlist.
			if (autoPlayIndex >= 0) {
				boolean playingTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Example: autoPlayIndex 3 with the service stopped plays track 3; with the
				// service playing anything, nothing starts, yet the index is still reset.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingTheSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without an explicit index, playback of track 0 is attempted only when
				// autoPlayPending is set.
				if (!autoPlayPending) {
					return;
				}
				boolean playingTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingTheSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current, gives the service this playlist and sends its play action with
	 * TRACK_INDEX. When the adapter has no item at position, only the current index changes and
	 * nothing is sent to the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
			this.startService(intent);
			// A null titleView makes the next updateSeekBar refill the title from the service's
			// now-playing text.
			this.titleView = null;
			// Unbound: bind with the same intent, and onServiceConnected refreshes the bar; bound:
			// refresh it now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Named file shared by both mode getters and setters; it stores the REPEAT_MODE and
	 * PLAYLIST_MODE enum names.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and persists
	 * the name with a synchronous commit. Menu selections pass null, so only button taps show a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Choosing SHUFFLE reorders the local playlist; the service's list is shuffled too only when
	 * hasSameOrder reports a different order, or when there is no local playlist to compare with.
	 * Choosing SEQUENTIAL only changes the mode fields here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {

				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Enum.valueOf never returns null and the stored name defaults to OFF, so the fallback chain
	 * below is reached only if prefs is null; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default: the playlist and service
	 * fallbacks apply only when prefs is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
	 * example on an empty list; 0 is stored then. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Player state and current index are stored only when a playlist exists;
						// the list index is stored regardless.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/*
	 * This is called when the options menu is created. Use it to inflate
	 * our layout and add items dynamically.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the toolbar when shareVisible, otherwise removed; the refresh item is
		// kept only when needRefresh, and its reference is stored so the refresh animation can
		// expand its action view.
		MenuInflater inflater = this.getMenuInflater();

		// Inflate the options menu from XML.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// Start an animation that was requested before the menu existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// With no refresh item, starting and stopping the animation only toggle
			// startProgressWhenReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the saved modes each time the menu opens, so a change
		// from the control bar shows up here; any repeat mode other than ONE_TRACK and ALL_TRACKS
		// checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem item = submenu.findItem(
					getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * This is called when one of the menu items is tapped. Each item is identified	by an
	 * integer provided in the XML file.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items go to the superclass. The two shuffle entries leave handled false, so
		// after changing the mode they are passed on as well; the repeat entries count as handled
		// only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The scroll position and player state are saved before the expansion replaces the
			// list.
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Share text priority: the service's now-playing text plus the current item's URL,
			// then the local current item, then the app name. Example: now playing "Song" with URL
			// u gives the listening_to text for "Song", a space, then u.
			case R.id.share: {
				String textToShare = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = getListeningText(playlist.getCurrentItem());
				}

				// Reached when nothing above produced text, for instance with no service track and
				// no current index.
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/*
	 * True if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Add the info item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when ringtoneEnabled and the device reports a
			// phone type.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action; -1 marks an entry not
		// tied to a row, which goes to the superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
			// Ringtone-type actions need write-settings access first; if it is missing, the
			// settings screen is shown and onActivityResult continues with
			// ensureStoragePermission.
			case 1: { // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						ensureWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: { // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						ensureWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: { // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						ensureWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			// Stores the row's item and opens the waiting dialog; onPrepareDialog then picks the
			// fetch task for pendingItem.
			case 6: { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(WAITING_DIALOG);
					}
				}
				break;
			}

			case 4: { // share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String textToShare = getListeningText(audioItem);

							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 14: // play
			case 15: { // replay
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: { // pause
				// Pause and stop act only when the service is playing this playlist and the row is
				// its current track.
				if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: { // stop
				if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// For the current track the service seeks to 0 and the cached progress is reset; for
			// another row only the cached progress is reset, and only when the cache service is
			// bound. The list is redrawn whenever either branch ran.
			case 18: { // go to beginning
				if (audioService != null && playlist != null) {
					boolean handled = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}

						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);

						handled = true;
					}

					if (handled) {
						// Force the list to refresh.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// A bound cache service is called directly; otherwise a DELETE intent starts
			// AudioCacheService with the item URL.
			case 19: { // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.url);
						} else {
							intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}

			// Only downloadable, non-live items qualify. The download is given a PendingIntent
			// that asks AudioService to play this row, carrying the track index, playlist id,
			// manager prefix, title and a second PendingIntent that reloads
			// Audio360549_playlist.json.
			case 11: { // download for playback
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate ids from NotificationIds.nextId keep the two PendingIntents
						// distinct, since PendingIntent.getService reuses an existing one with the
						// same request code and an equal intent.
						int requestCode = NotificationIds.nextId();

						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;

						Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360549_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio360549_PlaylistManager.createLoadIntent(this, "Audio360549_playlist.json");
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true, pendingIntent);
							} else {
								intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
								intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Same checks as the previous case, but the file is only cached: AUTOPLAY is false and
			// no play intent is attached.
			case 12: { // download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url);
						} else {
							intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the action does nothing.
			case 13: { // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every group matched above counts as handled, even when its guard made it do nothing.
		return true;
	}

	/**
	 * pendingRequestCode and pendingPermissionTrack carry the alert type (1 ringtone,
	 * 2 notification, 3 alarm) and list position across the async rationale dialog, the
	 * permission prompt and onRequestPermissionsResult. -1 means nothing is pending, and both are
	 * reset once the request is handled or declined.
	 */
	private void ensureStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = position;
		// Three outcomes: already granted sets the sound at once; when a rationale is due, the
		// dialog's OK button sends the request; otherwise the request is sent straight away. The
		// last two finish in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the need before asking again.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the alert type, so
								// onRequestPermissionsResult can map the answer back to ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Audio360549.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
					clickListener, cancelListener);
				return;
			}
			// No explanation needed--we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}

		// Permission has already been granted.
		switch (requestCode) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	private void showPermissionDialog(String permissionText,
			DialogInterface.OnClickListener alertListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which; dismissing with back or
		// an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(permissionText).setPositiveButton(android.R.string.ok, alertListener).setNegativeButton(android.R.string.cancel, alertListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from ensureStoragePermission and use the stored row position;
		// others belong to the superclass. The pending state is cleared after every answer,
		// granted or not.
		switch (requestCode) {
			case 1:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Always explains first; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult resumes with ensureStoragePermission if access was
	 * granted.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = position;

		// Explain the need for this permission before asking for it.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			clickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Marshmallow no runtime check exists for this, so it is treated as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from the fetch task listeners and the asset failure path. The UI work is posted to
	 * handler, created with the activity on the main thread, so the dialogs are touched there
	 * whatever thread calls this. The waiting dialog is removed before the info dialog is shown,
	 * and the scroll offset is reset so new info opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAITING_DIALOG);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewTrack(item.url);
				}
			});
		}
	}

	/*
	 * Fills the fields shown by the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// TrackInfo.empty() is compared by reference, so only that instance counts as no info.
		// Example: item title "Intro" with song title "Live Set" gives "Intro", two line
		// separators, then "Live Set". The stream block has five lines: online or offline, current
		// and unique listeners, peak, maximum and bitrate.
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String lineEnd = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				trackTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
			} else {
				trackTitle = item.title;
			}

			trackShoutcast =
				getString(trackInfo.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}

		// Artist, album and year are always blank here, so onPrepareDialog hides those sections;
		// only title, stream block and description can show.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private boolean isNewTrack(String currentUrl) {
		// A null URL is never new. Example: with lastBadHtml null, any non-null URL is new; once
		// lastBadHtml equals a URL, that URL is not.
		return currentUrl != null && !currentUrl.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The info dialog's view is kept in trackInfoView for onPrepareDialog and
		// onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a closed dialog is
		// not restored after rotation.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case WAITING_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the waiting dialog stops the fetch only if one is running; it also
				// clears pendingItem so the item is not written into the bundle.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(WAITING_DIALOG);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, fills each section and hides heading, divider and text when the
		// value is empty. For the waiting dialog, starts the fetch for pendingItem; every path
		// ends in showTrackInfo or in removing the waiting dialog.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Fields are filled only while showingTrackInfo; the flag is cleared when the dialog
			// is closed.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead of
					// hiding the section.
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the new
							// description; trackInfoScrollY is 0 for fresh info and the saved
							// offset after rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == WAITING_DIALOG) {
			// Picks a fetch by item kind: live streams use TrackInfoFetchTask on the URL, assets
			// use AssetInfoTask on an asset file descriptor, anything else uses MetadataTask on
			// the URL. The running task is kept in infoTask so cancelling and onDestroy can stop
			// it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are queried only when the URL is not known to be bad.
					if (isNewTrack(item.url)) {
						pendingItem = item;
						TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						TrackInfoFetchTask streamTask = new TrackInfoFetchTask(callbacks);
						infoTask = streamTask;
						streamTask.execute(item.url);
						return;
					}
					// A live stream URL equal to lastBadHtml is not queried; an empty TrackInfo is
					// shown at once.
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(TrackInfo trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callbacks);
					infoTask = assetTask;
					try {
						String url = item.url;
						// If there is a folder, use it. Otherwise, search from root.
						String assetFolder = playlist != null ? playlist.folder : "Audio360549/playlist_827791_647284_360549";
						String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackInfo.empty());
								}
							});
						}
					}
					return;
				}

				MetadataTask metadataTask = new MetadataTask(callbacks);
				infoTask = metadataTask;
				metadataTask.execute(item.url);
				return;
			}

			// No pending item, for example after the fetch was cancelled: the waiting dialog is
			// dismissed on the next pass of the message loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(WAITING_DIALOG);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: the storage step resumes only if a request is still
		// pending and access is now granted; otherwise the request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					ensureStoragePermission(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Returns true if the device has some kind of phone service.
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
		// counts as none.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Tell the Set Ringtone service to set the selected sound as a ringtone,
	 * notification or alarm.
	 */
	private void setAsRingtone(int position, int alertType) {
		// before sending the intent to the service, check the state of the external media
		String state = Environment.getExternalStorageState();

		// Rejected cases each show a toast: storage not mounted, no playlist, invalid row, live
		// stream, or a ringtone on a device without phone service. Otherwise SetRingtoneService
		// receives the item, the playlist folder and the RingtoneManager type; SetRingtoneReceiver
		// listens for its RINGTONE_SET and ERROR actions.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem =
					playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeName(alertType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && alertType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", alertType);
						this.startService(serviceIntent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(alertType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int alertType) {
		switch (alertType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + alertType);
		}
	}

	/**
	 * The result always goes through R.string.listening_to, even when the item is null and the
	 * inner text is empty.
	 */
	private String getListeningText(AudioItem audioItem) {
		String textToShare = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", album "A", artist "B" gives "Song (A, B)". Artist only
				// gives "Song (B)". With hasUrl, a space and the URL follow. An untitled item
				// shares its URL alone.
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = title + " (";
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}

					metadata += ")";
					title = metadata;
				}
				textToShare = title;

				if (audioItem.hasUrl()) {
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					textToShare = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, textToShare);
	}

	/*
	 * A receiver that listens for notifications from the Set Ringtone Service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent progressIntent) {
			String progressAction = progressIntent.getAction();
			if (!"com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(progressAction)) {
				"com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(progressAction);
			}
		}
	}

	/*
	 * Called by the player control buttons.
	 */
	@Override
	public void onClick(View view) {
		// Play sends the service this playlist and its current index, or 0 with no playlist.
		// Previous and next go to the service only when it plays this playlist; otherwise the
		// local current index moves and the list redraws. Shuffle toggles between SEQUENTIAL and
		// SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					this.startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter rcAdapter = recyclerView.getAdapter();
					if (rcAdapter != null) {
						rcAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					this.startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.Trigger.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/*
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track where the service already plays the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so isEqualTo compares the
		// service's list with the new one. When they differ but isSameAs matches, the service's
		// current item is located in the new list: by the service's own index if it still points
		// at that item, then by indexOf, then by URL. The service's state is copied to the new
		// list before it is set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/*
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/*
	 * This class listens for changes in the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's static playlist, reapply the saved modes,
		 * sync the service and redraw. sameTracks is worked out against the old list before the
		 * swap; it is false whenever the service is missing, which also guards the audioService
		 * calls further down.
		 */
		@Override public void onReceive(Context context, Intent playlistManagerIntent) {
			String actionName = playlistManagerIntent.getAction();
			if ("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				boolean sameTracks = true;
				// A service with no playlist leaves sameTracks true.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					sameTracks = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio360549_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// A loaded list is written back to the file; the EXPANDED branch has no such
					// call, as expandPlaylist already requests SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (sameTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Paused playback of this playlist shows a steady current time.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						stopBlinking();
					}
				}
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				boolean sameTracks = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					sameTracks = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio360549_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (sameTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager had no playlist, so the animation does not stay on
				// after an expansion.
				stopRefreshAnimation();
			} else if (!"com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
					&& "com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String statusString = playlistManagerIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent progressIntent) {
		}
	}

	/*
	 * This class listens for errors or changes of state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service plays this playlist, so playback of a
		 * different playlist does not change this control bar.
		 */
		@Override public void onReceive(Context context, Intent progressIntent) {
			String progressAction = progressIntent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(progressAction)) {
				String stateString = progressIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
				progressIntent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
				// STATE must name an AudioService.State constant; valueOf throws on a missing or
				// unknown name.
				switch (AudioService.State.valueOf(stateString)) {
					case Preparing:
						// Set the track's name.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						// Preparing, Stopped and Playing start the blinking current time; Paused
						// stops it.
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();

						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						stopBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after each state change so the list reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(progressAction)) {
				if (seekBar != null) {
					int position = progressIntent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(progressAction)) {
				String nowPlayingText =
					progressIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the placeholder; non-empty text is blanked while the service
				// is stopped and the title shows something other than the placeholder, matching
				// the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(progressAction)
					&& "com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(progressAction)) {
				String errorMessage = progressIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void startRefreshAnimation() {
		/*
		 * Start a refresh animation if there is a refresh item. Otherwise,
		 * remember to start it when the menu is created.
		 */
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			// Already running, so a later onCreateOptionsMenu need not start it again.
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Clearing the flag keeps a menu created later from restarting an animation that was stopped
	 * before the menu existed.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/*
	 * Updates the seek bar with appropriate information.
	 */
	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field. The bar is enabled only while
		// the service plays this playlist; its max is the service's duration, and a -1 position or
		// duration shows 0:00. progressUpdater is scheduled one second out while playing and keeps
		// re-posting itself.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when titleView was dropped, by
					// onStop or playTrack.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time text follows
						// the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) { }
					@Override
					public void onStopTrackingTouch(SeekBar bar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand from the resource arrays instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent =
			new Intent("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.action.LOAD",
					null, this, Audio360549_PlaylistManager.class);

		playlistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360549_playlist.json");
		playlistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(playlistIntent);
	}

	/**
	 * The playlist goes through the manager's static slot, set before the start request; the
	 * intent only names the file.
	 */
	private void savePlaylist() {
		Intent playlistIntent =
			new Intent("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager.action.SAVE",
					null, this, Audio360549_PlaylistManager.class);

		playlistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360549_playlist.json");
		Audio360549_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(playlistIntent);
	}

	/**
	 * Exactly one of play and pause is visible. Example: playCommand true while the service plays
	 * another playlist shows play, since this screen's list is not the one playing.
	 */
	private void updatePlayPauseButtons(boolean playCommand) {
		boolean play = playCommand && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and anything
	 * else restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
	 * apart by inactive versus active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so each message replaces the text of the last; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Sets the total duration text.
	 */
	private void setTotalTimeText(String text) {
		// Looked up once and cached; unlike titleView and seekBar, onStop does not clear the time
		// views.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/*
	 * Sets the current position text.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/*
	 * Sets the title of the track currently playing. This is also used to
	 * show status and error messages.
	 */
	private void setTrackTitle(String title) {
		// statusText is set before the view lookup, so the text is saved and restored even when no
		// title view exists.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/*
	 * True if the cache holds an existing file for the given key.
	 */
	private boolean cacheFileExists(String key) {
		// False without a bound cache service or with a null or empty key; otherwise the cache
		// service maps the key to a path that is checked on disk.
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	private void startBlinking() {
		// Needs currentTimeView to have been found by setCurrentTimeText; the view is made visible
		// as blinking starts.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	private void resetSeekBar() {
		// Resets the bar and the time text, looking the bar up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Background pass that aligns the cache service's per-URL records with the playlist and the
	 * player: pins or unpins downloaded items by keepCached and file presence, starts queued
	 * downloads when auto download is on, and marks the current item playing, streaming or paused.
	 * The activity field must be set before execute. The Boolean result tells onPostExecute
	 * whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio360549 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist1 = activity.playlist;
			boolean changed = false;
			if (playlist1 != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When another playlist is playing, the current item is AudioItem.empty() for
					// the isSameAs test below.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int limit = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel stops the loop between
					// items.
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean sameAsCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A pinned item stays pinned only when caching is on and its file
								// exists.
								if (cacheItem.pinned) {
									if (!(keepCached && activity.cacheFileExists(cacheItem.key))) {
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (keepCached && activity.cacheFileExists(cacheItem.key)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// Queued items are downloaded when auto download is on; a row
								// marked PLAYING or STREAMING that is not the current track of
								// this playlist becomes STOPPED.
								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) &&
										(!playingPlaylist || !sameAsCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (playingPlaylist && sameAsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else {
									// A current item that is neither playing nor paused is left as
									// is and not counted as a change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only fix the pins of downloaded items.
					int limit = activity.playlist.size();
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Kept pins are skipped; any other tracked, pinned item is
								// unpinned.
								if (cacheItem.pinned) {
									if (keepCached && activity.cacheFileExists(cacheItem.key)) {
										continue;
									}
									activity.cacheService.setPinned(url, false);
								} else {
									// Unpinned items that are not downloaded need no change.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cacheFileExists(cacheItem.key)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean)obj;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Data members.
	private String statusText;
	/**
	 * -1 until onCreate reads the accent color.
	 */
	int accentColor = -1;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection; when it is null, the context menu actions fall back to
	 * AudioCacheService intents or do nothing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Item whose info the waiting dialog is fetching; saved as "GettingTrackInfo" so the item
	 * survives rotation.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; cancelled by the waiting dialog's cancel and by onDestroy.
	 */
	TrackInfoTask infoTask;

	// Permission request state.
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	/**
	 * Tint for active controls until applyColors sets a theme-derived value.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int swatchColor;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
	 * bindService is called, covering the gap between.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * volatile makes a write from another thread visible to isNewTrack, which skips fetching live
	 * stream info for this URL.
	 */
	volatile String lastBadHtml;

	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True while the info dialog is open; saved in the bundle and cleared by the dialog's OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, saved on rotation and reapplied after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// Values shown by the track info dialog.
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Whether the playlist comes from the manager; it decides the refresh menu item and the save
	 * and reload calls in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Replaced wholesale by onServiceConnected when the service's list matches by isSameAs, and by
	 * PlaylistManagerReceiver on load or expansion.
	 */
	private Playlist playlist;

	private boolean shareVisible = true;
	/**
	 * Visibility the next blink tick applies to the current time view.
	 */
	private boolean blinkVisible = false;
	private boolean autoPlayPending;

	// Status indicators.
	private boolean retainingConfig;

	/**
	 * Created on the main thread with the activity, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private int autoPlayIndex = -1;
	private int lastRotation = -1;

	/**
	 * Null when the menu has no refresh item or has not been created yet.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * True when the refresh item belongs in the options menu; saved in the bundle.
	 */
	private boolean needRefresh;
	private BackgroundTask pendingTask;

	private AudioService audioService;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast expects the START
			// binding to return a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Paused playback shows a steady current time instead of blinking.
			if (audioService.getState() == AudioService.State.Paused) {
				stopBlinking();
			}

			// If we have a playlist, give it to the service, unless the service
			// already plays the same tracks.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with a non-empty list matching by isSameAs keeps that list and this
				// activity adopts it; a non-empty list that does not match is left alone; an empty
				// or missing list gets this playlist.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// Prefer the service's playlist; ours may be out of date.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index wins over the pending flag; each is consumed
				// once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Ensure the mode indicators are correct.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Switches the cache to the shared audio_cache.dat file, then merges this screen's own
			// cache file into it.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio360549_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// pendingTask is dropped together with the connection.
			pendingTask = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, so two ticks make one
	 * blink.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service reports playing; once it is paused or
	 * stopped the chain ends. A -1 position is passed to the bar, which clamps it to 0, and the
	 * text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();

				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
