/*
 * Runs one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView and
 * drives playback by binding to AudioService and sending it play, pause, stop, next and previous
 * intents. Results come back as local broadcasts: AudioServiceReceiver updates the control panel
 * from player events, and PlaylistManagerReceiver adopts playlists that
 * Audio360557_PlaylistManager loads or expands. onStart binds and registers the receivers, and
 * onStop saves, unbinds and unregisters, so audioService, playlist and the cached view fields are
 * shared state across these callbacks. Context menu actions pass through permission prompts before
 * SetRingtoneService is started, and numbered managed dialogs show fetched track info.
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
 * Implements the adapter's click and context-menu callbacks itself. The adapter built in
 * updatePlaylistView reports row taps to onItemClick and builds row menus through
 * onCreateTrackContextMenu, while the control panel buttons report to onClick.
 */
public class Audio360557
	extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator
{

	///////////////////////////////////////////////////////////////////////////
	// CLASS PRIVATE INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////

	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();  // Andromo utility functions

	private static boolean firstLaunch = true;

	///////////////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////

	// Color settings for views in the Audio player's control panel
	private int swatchColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app accent color, which is later
	 * passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	// Asynchronous task results
	private String statusText;							// Status of what's playing

	// Track info dialog values
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and applied by
	 * onPrepareDialog after layout, and onTrackInfoFetched resets it to 0 so new info starts at
	 * the top.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown in dialog 2. onTrackInfoFetched fills them, onSaveInstanceState and onCreate
	 * carry them across recreation, and onPrepareDialog hides the row of any field that is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	// Toolbar migration
	private boolean playlistExpandable;	// true when the playlist can be expanded
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and also whenever
	 * needRefreshAction is false; in that state expandRefreshAction can only record
	 * startProgressPending.
	 */
	private MenuItem refreshMenuItem;	// Menu item used for a refresh request
	private boolean needRefreshAction;	// Set when a refresh action should be available
	/**
	 * Saved in the instance state, so a spinner requested just before a rotation is shown again
	 * once the new menu exists.
	 */
	private boolean startProgressPending;	// True when progress action needs to be triggered after menu creation

	// State variables
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
	 * waiting on a permission; -1 in both means none. They survive the trip to the settings screen
	 * and the permission prompt, and every path that ends the flow resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;

	// Views
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	boolean showingTrackInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Layout manager and view adapter for the list of items in the Audio player's playlist
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;


	// Other
	private Toast toast = null;
	private int themeColor1 = -536870913;
	private int activeColor1 = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only while both are false, so a second onStart before the connection
	 * arrives does not bind twice; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shuffleMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so it posts to the activity's main thread; the track
	 * info code uses it to remove and show dialogs there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * updatePlaylistView or onServiceConnected first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	private boolean retainingInstance;  // set when the activity is retained across a configuration change
	private CacheStateTask cacheSyncTask;  // Task used to sync playlist state with cache state
	private boolean cacheServiceBound = false;  // True after cache service has been bound
	private BackgroundTask cacheController;  // Controller for cache-related tasks


	///////////////////////////////////////////////////////////////////////////
	// Appbase override options
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio360557_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up in a fixed order: control panel and list views, restored state, the intent's
	 * autoplay index, then the playlist. The playlist branch depends on the restored flags, and
	 * updatePlaylistView needs the recycler to exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cache a local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title dynamically in the toolbar
		setToolbarTitle(R.string.Audio360557_activity_title);

		// Initialize player controls if they were included in layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control panel is an optional ViewStub. After inflation the buttons are found by id,
		// and a layout without them leaves each lookup null, which every listener setup below
		// tolerates.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize fields
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Unlike the control buttons, the recycler is used with no null check, so audio_main must
		// contain it.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved only once; the -1 check keeps a value already set from being replaced.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		boolean showTrackInfo = false;
		// State is restored before the playlist is set up because showingTrackInfo and
		// pendingAudioItem decide how old a saved playlist may be.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track info fetch counts as showing info: the re-shown progress dialog
			// starts a new fetch for that item in onPrepareDialog.
			showTrackInfo |= (pendingAudioItem != null);


			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


			// The saved control panel title is written back at once, and setTrackTitle also stores
			// it in statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track index to start playing from the intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is still loading or expanding, no new load starts here; the result
		// arrives later as a broadcast to PlaylistManagerReceiver. On a fresh start the expandable
		// flag is computed here, while after recreation the restored value is kept.
		if (Audio360557_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio360557_track_types, R.array.Audio360557_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio360557_PlaylistManager.isExpanding(this)) {
				// Shows the refresh spinner for an expansion already under way; because the menu
				// does not exist yet, this usually only sets startProgressPending, which
				// onCreateOptionsMenu acts on.
				expandRefreshAction();
			}
		} else {
			// An expandable playlist is loaded through the manager from Audio360557_playlist.json;
			// any other playlist is built right away from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio360557_track_types, R.array.Audio360557_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; when no track info is being shown, accept a playlist up to 24 hours old.
				long maxAge = (showingTrackInfo || showTrackInfo) ? 0l : 1000l * 60 * 60 * 24;
				// With neither flag set this passes 1000 * 60 * 60 * 24 = 86,400,000 ms; while
				// track info is shown or pending it passes 0.
				loadPlaylist(maxAge);
			} else {
				// Set up the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same folder, and onPrepareDialog uses it as the fallback
				// prefix when it opens an asset for its track info.
				builder.folder = "Audio360557/playlist_827791_647284_360557";
				builder = builder.fromResources(
						this,
						R.array.Audio360557_track_files,
						R.array.Audio360557_track_titles,
						R.array.Audio360557_track_descriptions,
						R.array.Audio360557_track_types);
				builder.source = Playlist.Source.AUTOMATIC;
				// Shuffle and repeat come from the preferences that setShuffleMode and
				// setRepeatMode write, so the user's choice carries over between launches.
				builder.shuffleMode = getShuffleModeSetting();
				builder.repeatMode = getRepeatModeSetting();
				builder.id = this.getClass().getName();  // uniquely identifies the activity
				playlist = builder.build();

				// Attaches the adapter now. If the service is not bound yet, autoplay waits for
				// onServiceConnected.
				updatePlaylistView();
			}
		}

		// Let the volume keys control the music stream while the activity is in the foreground
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks for colors derived from the toolbar theme; onToolbarSwatchReady later repeats
		// this with the swatch's text color.
		applyThemeColor(-1);
	}

	/**
	 * Tints the control panel. themeColor1 goes on play, pause, prev, next and the time and title
	 * texts. activeColor1, a muted mix of the toolbar's primary color and themeColor1, goes on the
	 * shuffle and repeat indicators, and updateShuffleIcon and updateRepeatIcon swap between the
	 * two colors to mark a mode as on or off. When swatch is -1 and the theme has no toolbar_theme
	 * attribute, themeColor1 keeps its previous value.
	 */
	private void applyThemeColor(int swatch) {
		if (swatch == -1) {
			// Use the swatch color of the toolbar theme
			int toolbarTheme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor1 = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		} else {
			themeColor1 = swatch;
		}

		// Determine the active color
		activeColor1 = themeColor1;
		// Without a toolbar theme, activeColor1 stays equal to themeColor1, and the indicators
		// then look the same whether a mode is on or off.
		int themeAttr = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			activeColor1 = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, themeAttr), themeColor1);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor1);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor1);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
		}

		// And set the "next" icon too
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
		}

		// Set up the indicators
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor1);
		}
	}

	/**
	 * A swatch of -1 leaves the panel background as it is. swatchTextColor is always passed on,
	 * and a -1 there makes applyThemeColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(swatchTextColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start, so a change made in the preferences while the activity was
		// stopped takes effect when it returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service every time the activity becomes visible.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. audioServiceConnection
			// then sets audioService and serviceBound and refreshes the panel.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize broadcast receivers. The AudioService sends its state using a broadcast,
		// and this activity listens to it using a broadcast receiver.
		if (audioServiceReceiver == null) {
			// Each receiver is created only while its field is null. onStop unregisters all three
			// and sets them to null, so each visible period registers each receiver once.
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Also runs before the service connects; with audioService null it only disables the seek
		// bar, and onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, only an expandable playlist is checked: an EXPANDED
		// status triggers a new expansion, a SAVED status a reload under the 24-hour limit, and
		// any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio360557_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Re-load the playlist if it is older than 24 hours
				loadPlaylist(1000l * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the first fully visible row, which updatePlaylistView scrolls back to the next
		// time the adapter is set.
		savePlaylistState();

		// retainingInstance is set only by onRetainCustomNonConfigurationInstance, and every pause
		// clears it again.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && !Audio360557_PlaylistManager.isSavingOrExpanding(this)) {
			requestSavePlaylist();
		}

		// Cancelling the cache sync lets its loop stop at the next isCancelled check and keeps
		// onPostExecute from redrawing the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The unbind is guarded by serviceBound because unbinding a connection that is not bound
		// would throw; both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references forces fresh lookups, and because refreshPlayerUi
		// rewrites the title only while trackTitleText is null, the next refresh takes the title
		// from the service again.
		trackTitleText = null;
		seekBar = null;

		// Clears the spinner and any pending request, so a recreated menu does not show progress
		// for a load that this activity no longer tracks.
		collapseRefreshAction();
	}

	/**
	 * Cancels a running track info fetch so its callback does not show a dialog for a finished
	 * activity, and stops the blink timer.
	 */
	@Override
	protected void onDestroy() {
		// Clean up any pending tasks.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;

		stopBlink();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read in onCreate under the same name, including the LastBad7Html
	 * spelling; renaming only one side loses that value on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// This ensures that we redisplay the track info task progress dialog after
		// an orientation change.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Remember the scroll position of the audio track info dialog if we're showing it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				// When the dialog is not shown, no scroll key is written and onCreate reads the
				// default of 0.
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The result comes back as PLAYLIST_EXPANDED, or as an ERROR with status
	 * ERROR_EXPANDING, and PlaylistManagerReceiver adopts the result and collapses the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360557_PlaylistManager.class);

		// Pass an empty playlist with the current settings to the PlaylistManager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio360557/playlist_827791_647284_360557";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.id = this.getClass().getName();  // uniquely identifies the activity
		// The empty playlist with this screen's id and modes is published before startService, so
		// it is in place when the manager handles EXPAND, because startService hands the intent
		// over asynchronously.
		Audio360557_PlaylistManager.setCurrentPlaylist(builder.build());

		// Pass the resource IDs of the track arrays.
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360557_track_files);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360557_track_titles);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360557_track_descriptions);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360557_track_types);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360557_playlist.json");

		// Indicate we should auto-save the expanded playlist.
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		expandRefreshAction();
	}

	/**
	 * Binds the current playlist to the list and may start autoplay. The first call creates the
	 * adapter with this activity as click listener and context-menu creator; later calls swap only
	 * the playlist, which keeps the adapter and its scroll state.
	 */
	private void updatePlaylistView() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360557));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the index of the first visible item (as of the last time the app was used)
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePlaylistState and defaults to 0 when nothing has been
			// saved yet.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both a playlist and a bound service; when either is missing the index
		// stays set for onServiceConnected to use.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				// Start playback of the track requested by the intent.
				boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				// A requested track starts only while the service is stopped, or paused on a
				// different playlist. The index is cleared even when the track does not start, so
				// anything else already playing is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
		// are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then, when the adapter has an item at that index and the service
	 * is bound, hands the playlist to the service and sends its play action with the index.
	 * Clearing trackTitleText makes the next refreshPlayerUi rewrite the title from the service.
	 * If serviceBound is off the intent is also bound, so the connection callback refreshes;
	 * otherwise the panel refreshes now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			trackTitleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences, which savePlaylistState uses and which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the bound service and to this playlist, redraws the indicator, stores
	 * REPEAT_MODE for getRepeatModeSetting, and shows message only when it is non-empty; menu
	 * choices pass null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save the mode to preferences.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reshuffles this playlist. The service's playlist is shuffled again only when
	 * hasSameOrder reports a different order from this playlist, or when there is no playlist
	 * here; SEQUENTIAL only changes the mode field. The result is stored as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// Save the mode to preferences.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Gets the repeat mode from preferences or, if none, from the playlist or the audio service
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// valueOf either returns a constant or throws for an unknown stored name, so the
			// fallback chain below runs only when getAppPreferences returns null.
			mode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	// Gets the shuffle mode from preferences or, if none, from the playlist or the audio service
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// As with the repeat mode, a stored name that is not a ShuffleMode constant makes
			// valueOf throw, and a missing entry defaults to SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Remember the first completely visible item of the list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs, for example, with an empty list or one taller than its
			// item; 0 is stored instead so the later scroll stays valid.
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			// Save the list position, the player state and the current track
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shuffleMenuEnabled) {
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

		// The refresh item exists only when the playlist can be expanded. A spinner requested
		// earlier through expandRefreshAction is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked radio items follow changes made with the
	 * panel's indicator buttons. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
	 * item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatModeSetting();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all; break;
					default:
						id = R.id.repeat_mode_off; break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when an item was handled here; otherwise the superclass decides, which is also
	 * where the two shuffle items go after their change because they leave processed false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean processed = false;

		switch (menuItem.getItemId()) {

			// Prefers the service's now-playing text and the current item's URL, formatted as
			// listening_to with the text, then a space and the URL. Without a service track it
			// uses getShareText on this playlist's current item, and with nothing at all it uses
			// the app name.
			case R.id.share:
				Intent intent;
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					// Put the currently playing track's title and URL in the share intent
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			// Saves the list position first, then starts an expansion; PLAYLIST_EXPANDED later
			// swaps in the new playlist and collapses the spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				processed = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				break;
		}

		return (processed || super.onOptionsItemSelected(menuItem));
	}

	/**
	 * True only when both objects exist and the service's playlist is the same playlist as this
	 * one. Handlers use it to choose between commanding the service and updating this screen only.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The group id carries the action and the item id carries the track index, which
	 * onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone entry
	 * needs telephony, as hasTelephony reports.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Items whose id is -1 did not come from a track menu, so the superclass handles them.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int type = menuItem.getGroupId();
		switch (type) {
			// Write-settings access is checked first. With it, requestStoragePermission continues;
			// without it, requestWriteSettings sends the user to the system screen and
			// onActivityResult resumes the flow. Cases 2 and 3 follow the same path.
			case 1:		// Set ringtone (Phone ringer)
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:		// Set ringtone (Notifications)
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:		// Set ringtone (Alarms)
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:		// Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = getShareText(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// showDialog(3) shows the progress dialog, and its onPrepareDialog starts the fetch
			// for pendingAudioItem.
			case 6:		// Get track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingAudioItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:	// Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Start downloading the file, passing an intent the cache service sends to the
						// audio service when the download is finished.
						int requestCode = NotificationIds.nextId();

						Playlist playlist = this.playlist;
						String title = item.title;

						// Tell AudioService to start playing the selected track from this activity's playlist.
						Intent audioIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", playlist.id);
						}
						audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360557_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
						}
						Intent loadIntent = Audio360557_PlaylistManager.createLoadIntent(this, "Audio360557_playlist.json");
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(). With flags 0, a matching PendingIntent would
						// otherwise be reused with its old extras, and an earlier download would
						// carry this track's index or the reverse.
						audioIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						// Create the pending intent we'll pass to the caching service.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

						// A bound cache service is called directly. Otherwise the download is
						// requested by intent, with AUTOPLAY and the pending intent as extras for
						// the service to send when it finishes.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);

								// Set the autoplay property and pass in the intent to be sent when the download finishes.
								cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same guards as download-and-play: live streams and items that are not downloadable
			// are ignored, and no autoplay intent is attached.
			case 12:	// Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
						} else {
							Intent cacheIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
							cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:	// Cancel download
				// Cancelling needs a bound cache service; without one this choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			case 14:	// Play
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:	// Play media in this activity's player
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// Pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing, so choosing them on another row does nothing.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:	// Stop
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinds the player and clears the stored progress when this row is playing; for any
			// other row only the stored progress is cleared, and only with a bound cache service.
			// The list redraws only when something was reset.
			case 18:	// Reset progress
				if (audioService != null && playlist != null) {
					boolean playerReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
						playerReset = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							playerReset = true;
						}
					}
					if (playerReset) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// Delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.url);
						} else {
							Intent cacheIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	// Gets or requests access to external storage in advance of setting a ringtone.
	private void requestStoragePermission(int type, int trackIndex) {
		// Stored first so the rationale dialog, the permission result and the settings round trip
		// can finish the request later.
		pendingPermissionRequest = type;
		pendingPermissionCode = trackIndex;

		// Check if the Storage permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user denied permission previously; explain why it's needed.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the ringtone type, which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(
												Audio360557.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A permission previously granted
			switch (type) {
				// With storage access already granted the ringtone is set at once: 1 maps to
				// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Both buttons share onClickListener, which tells them apart by its which argument; back or a
	 * touch outside goes to onCancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * type is the request code from requestStoragePermission: 1 ringtone, 2 notification, 3 alarm.
	 * The track comes from pendingPermissionCode. A denied or empty result sets nothing, and the
	 * pending fields are cleared in every case, including after other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int type, String[] permissions, int[] results) {
		switch (type) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(type, permissions, results);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionCode = -1;
	}

	// Requests permission to change system settings in advance of checking or requesting external storage permission.
	private void requestWriteSettings(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingPermissionCode = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings page for this package. Request
								// code 50 routes the return to onActivityResult, which checks
								// canWriteSettings again; the pending fields stay set across the
								// trip.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}
				}
			);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from Marshmallow. Earlier versions are treated as
		// always allowed to write settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Item whose info dialog is being prepared. It is set by the context menu, saved as
	 * GettingTrackInfo, and cleared when a fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live-stream URL for which no fetch is made; isNewBadHtml compares against it. It is restored
	 * from the instance state, and volatile so that a read on any thread sees the latest write.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler:
	 * removeDialog(3) closes the progress dialog and showDialog(2) opens the info dialog, whose
	 * onPrepareDialog reads the fields set here. Artist, album and year are set to empty on every
	 * path, so those rows stay hidden in this dialog.
	 */
	void onTrackInfoFetched(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Null or the shared empty info falls back to the item's own title with no
					// Shoutcast block; onPrepareDialog then hides that row.
					if ((info == null) || (info == TrackInfo.empty())) {
						// Just show the information from the audio item
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Use the fetched stream information
						String n = System.getProperty("line.separator");
						// For an item titled "Radio X" playing "Tune", the title becomes "Radio
						// X", a blank line, then "Tune". The status block below lists online
						// state, current and unique listeners, peak, maximum and bitrate, one per
						// line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + n + n + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(info.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ n + getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
										+ n + getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
										+ n + getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
										+ n + getString(
										R.string.metadata_bitrate,
										info.bitrate)
						;

					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so
	 * onPrepareDialog skips the fetch and shows empty info.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Clears the previous track's info, so no earlier value stays in dialog 2.
	 */
	static void resetTrackInfo(Audio360557 activity) {
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = "";
		activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
	}

	/**
	 * New info starts scrolled to the top, as in onTrackInfoFetched.
	 */
	static void updateTrackInfoViews(Audio360557 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
	 */
	static void refreshTrackInfo(Audio360557 activity) {
		activity.removeDialog(2);
	}

	// Creates the track info dialog and the progress dialog shown while the track info is fetched.
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its rows and scroll view. Both ways of closing clear
			// showingTrackInfo, so a later save does not bring the dialog back.
			case 2:
				// Use a custom layout for the track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Progress dialog used while getting the track info.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling during a fetch cancels the task and removes the dialog, so the next
				// showDialog(3) builds a fresh one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog, including the automatic re-show after recreation, so each
		// appearance of dialog 3 starts a fresh fetch.
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Populate the track info dialog from the cached track info values and scroll position.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, divider line and text together when
				// empty, so only rows with content appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be limited by the old content height. It is
						// restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		} else if (dialogId == 3) {
			// Chooses the fetch by item type: live streams use TrackInfoFetchTask unless the URL
			// equals lastBadHtml, assets use AssetInfoTask, and anything else uses MetadataTask.
			// Every path ends in onTrackInfoFetched or the posted fallback below.
			final AudioItem item = this.pendingAudioItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo info) {
								Audio360557.this.onTrackInfoFetched(item, info);
							}
						};
						pendingAudioItem = item;
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					} else {
						onTrackInfoFetched(item, TrackInfo.empty());
					}
				} else {
					pendingAudioItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo info) {
							Audio360557.this.onTrackInfoFetched(item, info);
						}
					};
					// Assets are read through a file descriptor from the app's assets; other
					// non-stream items pass their URL to MetadataTask.
					if (item.isAsset()) {
						// Read the track info from the asset file.
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = item.url;
							// With the default folder and a url of song.mp3, the asset opened is
							// Audio360557/playlist_827791_647284_360557/song.mp3; a null or empty
							// folder leaves the bare url.
							String folder = playlist != null ? playlist.folder : "Audio360557/playlist_827791_647284_360557";
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							// When openFd fails, for example because the asset is missing or
							// stored compressed, the dialog falls back to the item's title and
							// URL.
							e.printStackTrace();

							trackInfoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show the information from the audio item
										removeDialog(3);
										// A track titled "Song" with a URL shows "Song", a
										// newline, then the URL; without a URL only the title
										// shows.
										trackInfoTitle = item.title + ((item.hasUrl()) ? "\n" + item.url : "");
										trackInfoShoutcast = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Get metadata from the track.
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed;
				// posting defers that until onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
			// If the user granted write-settings access, the saved request continues with the
			// storage check; otherwise the request is dropped. The result code is not used, only
			// the current permission state.
			case 50:	// Result of the system's write settings screen
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionCode = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A device that reports PHONE_TYPE_NONE gets no ringtone entry in the context menu, and
	 * setRingtone refuses TYPE_RINGTONE there.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;

		TelephonyManager tm =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			// Could not get the TELEPHONY_SERVICE, so assume it has telephony
			hasTelephony = true;
		} else {
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	// Asks SetRingtoneService to set the track indexed by trackIndex as the ringtone,
	// notification sound, or alarm sound.
	private void setRingtone(int trackIndex, int type) {

		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and telephony for a phone ringtone; each failure shows a toast and stops.
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist's folder and the ringtone
						// type. Its results arrive at SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any other type; its callers pass only the three RingtoneManager types used above.
	 */
	private String getTypeName(int type) {
		String s = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: s = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: s = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: s = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * Builds the title with whatever of artist, album and year exists, appends the URL, and
	 * formats the result with listening_to.
	 */
	private String getShareText(AudioItem item) {
		// Put the track title, its metadata and URL in the share text
		String sharedText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Look for missing metadata
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Artist "A" and year "1999" without an album turn "Song" into "Song (A, 1999)",
				// and a URL is then added after a space.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}

				sharedText = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					sharedText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, sharedText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatModeSetting();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Shows the refresh progress if the menu item exists; otherwise records the request so
	 * onCreateOptionsMenu can show it later.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when no item exists, so a pending request does not show a spinner after the
		// work has ended.
		startProgressPending = false;
	}

	///////////////////////////////////////////////////////////////////////////
	// AUDIO SERVICE INTERFACE
	///////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Stores the bound service and reconciles playlists: an empty service playlist receives
		// this one, and a service playing the same playlist lends its copy, so list rows show the
		// service's current track. Autoplay waiting from the intent or from autoPlayPending starts
		// only after that.
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();


			// A paused player should show a steady time, so blinking stops here.
			if (audioService.getState() == AudioService.State.Paused) {
				stopBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Send the current playlist to the audio service if necessary
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;	// use the service's copy of the playlist
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The intent's index wins over autoPlayPending, which would start from track 0.
				if (autoPlayIndex >= 0) {
					// Start playback of the track requested by the intent.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// These icons update based on the settings, so refresh them once the service is connected.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each run flips currentTimeText between visible and invisible; the flag flips after use, so
	 * runs alternate.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends on its own
	 * after a pause or stop, and also once onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Keeps the cache service reference used by the context menu's download actions and by
	 * CacheStateTask; on each connection switchFile is called before mergeCache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");

			// Merge the items of this activity's cache file into the cache service's list.
			audioCacheService.mergeCache("Audio360557_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// cacheController is dropped with the connection, so cache controls are rebuilt after
			// a new connection.
			cacheController = null;
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// BROADCAST RECEIVERS
	///////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are handled only while the service plays this screen's playlist. A
		 * STATE_CHANGED broadcast updates the buttons and the blink, then redraws the list so rows
		 * show the new state; the other actions update the seek bar or the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If showing this activity's playlist, not playing it, ignore the broadcast.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
				intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not a State
				// constant name, so senders must always include a valid name.
				AudioService.State state = AudioService.State.valueOf(stateName);

				// Update the blinker and the play/pause buttons.
				switch (state) {
					// Preparing shows the new title, shows the button state for playing and blinks
					// the time at 0:00 until playback starts.
					case Preparing:
						if (audioService != null) {
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						setPlayPauseVisible(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						setPlayPauseVisible(true);
						startBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						stopBlink();
						break;
					case Stopped:
						// The seek bar field may be null at this point, so it is looked up again
						// before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						startBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");	// don't leave the error message in the control panel.
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The current time in milliseconds of the player
					int time = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormat.format(time));
				}
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Text for the title field in the control panel
				String nowPlayingText = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the player is stopped with some other status
				// shown, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.State.Stopped &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action)) {
				// Error message for the title field in the control panel (if not null)
				String errorMessage = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED replace this playlist with the manager's current one, reapply the
		 * saved modes and hand it to the service. NOT_LOADED starts an expansion, and an ERROR
		 * with status ERROR_EXPANDING collapses the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playerReset;
			String action = intent.getAction();

			if ("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service exists and either
				// has no playlist or plays this screen's playlist. A service playing another
				// screen's playlist keeps it.
				playerReset = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist currentPlaylist = Audio360557_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					// A loaded playlist is saved again so the file now holds the modes just
					// applied.
					requestSavePlaylist();

					if (playerReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						stopBlink();
					}
				}
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playerReset = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist currentPlaylist = Audio360557_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();

					if (playerReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				collapseRefreshAction();
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed
			} else if ("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING needs UI work, since only expansion shows the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Hands the new playlist to the audio service, keeping the service's current track
	// if the service plays an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers set playlist to newPlaylist before calling, so this compares the
				// service's playlist with the new one; when they are equal, only the player state
				// is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing another playlist is left alone, and the new playlist is
					// not handed to it.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still names the service's
					// current item; otherwise the item is searched by identity and then by URL.
					// For example, a track at index 3 that moved to index 5 in the new playlist
					// sets the new current index to 5.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceTrackIndex = newPlaylist.indexOf(item);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The service receives the new playlist with its cursor and player state already
			// matched, so the list shows the right playing row.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// UI UPDATING
	///////////////////////////////////////////////////////////////////////////

	// Synchronizes the UI on the play panel with the current state of the audio service. The seek
	// bar is disabled if there is no audio service or it isn't playing the current playlist.
	private void refreshPlayerUi() {
		// Looked up on every refresh because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					// The maximum is the track duration, so positions from getPosition and values
					// passed to seekTo use the same unit.
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the title view is not cached, which onStop
					// and playTrack arrange by setting the field to null.
					if (trackTitleText == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();
					if (pos != -1) {
						setTotalTimeText(TimeFormat.format(pos));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second updater; it stops by itself when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Seek the player when the user moves the seek bar
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load Audio360557_playlist.json no older than the given age; the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.action.LOAD", null, this, Audio360557_PlaylistManager.class);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360557_playlist.json");
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void requestSavePlaylist() {
		Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360557.PlaylistManager.action.SAVE", null, this, Audio360557_PlaylistManager.class);
		intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360557_playlist.json");
		// The playlist is published before startService, so the manager saves this object when it
		// handles SAVE.
		Audio360557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The pause button shows only when playing is true and the service plays this playlist; for
	 * example, playing true for another screen's playlist still shows play.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPlayButton = !(!playing || !isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModeSetting());
		updateRepeatIcon(getRepeatModeSetting());
	}

	/**
	 * SHUFFLE uses themeColor1 and SEQUENTIAL the muted activeColor1, so brightness tells whether
	 * shuffle is on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain icon in activeColor1, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * plain icon, both in themeColor1; the last setColorFilter is the one that applies.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(colorPrimary);
					// Set the color filter in use
					imageView.setColorFilter(themeColor1, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor1, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void startBlink() {
		// Does nothing until setCurrentTimeText has found the time view; the view is made visible
		// so blinking starts from a shown state.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * One Toast is reused, so quick taps on the indicators replace the text instead of queueing
	 * several messages.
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

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText mirrors the shown title, so it survives recreation and the receivers can
		// compare it with no_track.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * True only with a bound cache service and a non-empty path that the service maps to an
	 * existing file.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	///////////////////////////////////////////////////////////////////////////
	// TASK TO SYNC CACHED FILES STATE WITH THE PLAYLIST
	///////////////////////////////////////////////////////////////////////////

	// Asynchronous task that synchronizes the status of cached files with the items of the
	// current playlist, and refreshes the list when something changed.
	final class CacheStateTask extends AsyncTask {

		/**
		 * Must be assigned before execute, because doInBackground reads it immediately.
		 */
		Audio360557 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceIsPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = (serviceIsPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel end the loop early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean itemMatchesAudioService = item.isSameAs(serviceItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.pinned) {
									// Clear the pinned flag if the cache file is missing.
									boolean exists = autoCache && activity.cacheFileExists(cacheItem.path);
									if (!exists) {
										activity.audioCacheService.setPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Set the pinned flag if the cache file exists, otherwise reset the status.
									boolean exists = autoCache && activity.cacheFileExists(cacheItem.path);
									if (exists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!serviceIsPlayingThisPlaylist || !itemMatchesAudioService)) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Reflect the state of the track the audio service is playing.
							if (serviceIsPlayingThisPlaylist && itemMatchesAudioService) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped player leaves its item's status as it is and
										// does not count as a change.
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the pinned and downloaded reconciliation runs.
					int count = activity.playlist.size();
					for (int trackPosition = 0; trackPosition < count && !isCancelled(); ++trackPosition) {
						AudioItem item = activity.playlist.getItem(trackPosition);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// Clear the pinned flag if the cache file is missing.
									boolean exists = autoCache && activity.cacheFileExists(cacheItem.path);
									if (exists) {
										continue;
									}
									activity.audioCacheService.setPinned(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									// Set the pinned flag if the cache file exists, otherwise reset the status.
									boolean exists = autoCache && activity.cacheFileExists(cacheItem.path);
									if (exists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean booleanValue = (Boolean)result;

			// A cancelled task does not redraw, and an unchanged result skips the redraw.
			if (!isCancelled()) {
				if (booleanValue.booleanValue()) {
					// Something changed, so redisplay the list.
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
