/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService: the
 * activity sends it start intents and listens to its local broadcasts for state, position, title
 * and errors. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded, expanded and saved as a JSON file by the Audio360540_PlaylistManager service, whose
 * broadcasts install the result and sync it with the player. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves the playlist. A track's
 * context menu opens a track info dialog, shares the track, manages cached copies through
 * AudioCacheService, or sets the track as a ringtone, notification or alarm sound after a chain of
 * permission steps. Shuffle and repeat modes are kept in SharedPreferences and are applied to both
 * the local playlist and the service's playlist.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Acts as click listener for the control buttons, and as the AudioListAdapter callback for row
 * taps and for building each row's context menu.
 */
public class Audio360540 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio360540_activity_title);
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

	/**
	 * -1 marks the colour as not yet resolved; onCreate fills it from AppInfo once, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Lowercases the type name and appends "_event", giving "audio_event".
	 */
	private static String audioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track whose info dialog is waiting for data. It is saved in instance state so the lookup can
	 * restart after recreation, and it is cleared when info arrives or the load is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Info lookup now running; cancelled in onDestroy and when the waiting dialog is cancelled.
	 */
	TrackInfoTask loadTask;
	/**
	 * URL of the last live stream whose info lookup gave null; isNewTrackInfo compares against it
	 * so that stream is not queried again. Volatile so that a write made on another thread is seen
	 * here.
	 */
	volatile String lastErrorHtml;

	private BackgroundTask activeLoader;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindingPending is set before bindService so that a second onStart does not bind again before
	 * the connection arrives; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private boolean cacheBound;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of
	 * refreshTrackList and onServiceConnected first has both a playlist and a service consumes it
	 * once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When true, track 0 is started as soon as the playlist and the service are both available;
	 * onCreate resets it to false.
	 */
	private boolean autoStartPending;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean configRetained;

	/**
	 * True when the playlist comes through the manager service rather than straight from the
	 * resource arrays; it is saved and restored with the instance.
	 */
	private boolean playlistExpandable;

	/**
	 * Null until onCreateOptionsMenu runs, and also null when the menu is built without the
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private int lastRotation = -1;

	/**
	 * True while the track info dialog is open; it is saved so that dialog content is rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text put in the title view. It is saved and restored, and AudioServiceReceiver compares
	 * it with the no_track string when deciding whether to blank the title.
	 */
	private String statusText;

	/**
	 * Ring type and track index carried across the asynchronous permission dialogs and the
	 * settings screen; -1 means no request is pending, and each exit from the chain resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingSelectedIndex = -1;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Both start as semi-transparent white ARGB and are recomputed by applyThemeColors; active
	 * tints controls and times, inactive tints the shuffle and repeat icons when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Content view of the track info dialog, plus the texts that onPrepareDialog puts in it; all
	 * of them go into instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlaylistCacheTask cacheTask;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it, the UI
	 * thread, even when a task callback posts from elsewhere.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Feature switches for the context menu entries and the share action; every one starts
	 * enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// toggled by the blink timer while playback is paused
	private boolean blinkVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio360540_activity_title);

		// The playback controls are inflated from a stub. NO_ID keeps the id given in the inflated
		// layout's root, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let references found earlier be reused; updatePlayPauseButtons uses the
		// same lazy lookup.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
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

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Resolved only while still -1, so the colour is looked up at most once per instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean handleRetainedInfo = false;

		// Restores the dialog and title state. handleRetainedInfo becomes true when the info
		// dialog was open or a lookup was pending, and that changes the age limit passed to the
		// playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			handleRetainedInfo = showingTrackInfo;
			// Keys must match the ones written in onSaveInstanceState; for example "LastBad7Html"
			// restores lastErrorHtml.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				handleRetainedInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);

			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// While the manager is neither loading nor expanding, this decides where the playlist
		// comes from. An expandable list asks the manager to load the saved file, with a one-day
		// age limit, or 0 when dialog state was restored. Otherwise the list is built right here
		// from four resource arrays.
		if (!Audio360540_PlaylistManager.isLoadingOrExpanding(this)) {
			// check for automatic playlist creation (or expansion)
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio360540_track_types,
					R.array.Audio360540_track_files);

			if (playlistExpandable) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (handleRetainedInfo) {
					maxAgeMillis = 0;
				}

				needRefreshAction = true;
				loadPlaylistFile(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio360540/playlist_827791_647284_360540";
				// The four arrays (files, titles, descriptions, types) are read index by index
				// into one playlist. Its id is the class name, the same id expandPlaylist uses, so
				// both paths produce playlists with one id.
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Audio360540_track_files,
						R.array.Audio360540_track_titles,
						R.array.Audio360540_track_descriptions,
						R.array.Audio360540_track_types);
				tracksBuilder.source = Playlist.Source.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();

				// Installs the adapter and may start an auto-play track if the service is already
				// bound.
				refreshTrackList();
			}
		}
		else {
			// The manager is busy, so playlist stays null until its broadcast arrives. Only a
			// fresh start recomputes expandability; a recreated instance keeps the restored flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio360540_track_types,
						R.array.Audio360540_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio360540_PlaylistManager.isExpanding(this)) {
				// expanding in background, so use spinning refresh icon
				startRefreshAnimation();
			}
		}

		// volume controls will control music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Color.WHITE is the value applyThemeColors treats as "take colours from the toolbar_theme
		// attribute".
		applyThemeColors(Color.WHITE);
	}

	/**
	 * With Color.WHITE, activeColor becomes the contrast colour of the toolbar_theme primary if
	 * that attribute exists, otherwise it keeps its earlier value; any other colour is used as is.
	 * inactiveColor is then the muted blend of the theme primary and activeColor, or activeColor
	 * itself when no such attribute exists.
	 */
	private void applyThemeColors(int colorPrimary) {
		// if there is a toolbar_theme attribute, use that as the base color instead
		if (colorPrimary == Color.WHITE) {
			int attr = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, attr));
			}
		}
		else {
			activeColor = colorPrimary;
		}
		inactiveColor = activeColor;
		// if there is a toolbar_theme attribute, blend it with the active color
		int attr = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, attr), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later switch them by mode.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * A white toolbar colour is ignored for the controls background. The swatch text colour is
	 * passed through, so a white text colour also falls back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if (control != null) {
				control.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start so that a changed preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to Service to be able to interact with the background
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// START action with player type 0; BIND_AUTO_CREATE creates the service if needed, and
			// onServiceConnected receives it.
			Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every start/stop pair registers it once.
		if (audioServiceReceiver == null) {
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
			// Load, not-loaded, saved, expanded and error broadcasts from the playlist manager,
			// all handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On a first start audioService is still null, so this disables the seek bar;
		// onServiceConnected refreshes again once the service is bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, picks up work the manager finished while the activity was
		// stopped: EXPANDED starts another expansion, and SAVED reloads the file with a one-day
		// age limit.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio360540_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

		// Stores the list scroll position and the playback position so refreshTrackList can
		// restore them.
		savePlaybackPosition();

		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so the activity does not start a
		// second job on the same file.
		if (playlistExpandable && !Audio360540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding only when the connection arrived; bindingPending is reset too, so the next
		// onStart binds afresh.
		if (serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;
			bindingPending = false;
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

		// Nulled so that setTrackTitle and refreshPlaybackUi look the views up again. A null
		// trackTitleView also makes refreshPlaybackUi reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled, so its callback finds no pending track, and the
		// blink timer is stopped before the activity goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrack = null;

		if (blinker != null) blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written under the same keys onCreate reads. The info dialog scroll offset is taken from
		// the live ScrollView only while the dialog is showing; otherwise no offset is stored and
		// restoring yields 0.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View control = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.scrollview);
			if (control != null) {
				trackInfoScrollY = control.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist with this screen's folder, id and modes, and hands it to the
	 * manager through the static setter. It then starts the EXPAND action with the resource array
	 * ids, the JSON filename and a save-after-expanding flag. The result arrives as
	 * PLAYLIST_EXPANDED, and that handler stops the refresh progress started here.
	 */
	private void expandPlaylist() {
		// Start playlist expansion in background service
		Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio360540_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio360540/playlist_827791_647284_360540";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Audio360540_PlaylistManager.setCurrentPlaylist(builder.build());

		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio360540_track_files);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio360540_track_titles);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio360540_track_descriptions);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio360540_track_types);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
				"Audio360540_playlist.json");
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(playIntent);

		startRefreshAnimation();
	}

	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		// The adapter is created once, with this activity as click listener and context menu
		// builder; later calls only swap its playlist.
		if (trackList.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio360540);
			trackList.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll position comes from the activity-private preferences written by
		// savePlaybackPosition, 0 if none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both the playlist and the bound service; if either is missing, the
		// request stays pending for onServiceConnected or the next call.
		if (playlist == null || audioService == null) {
			return;
		}
		// A requested track plays when the service is stopped, or paused on another playlist.
		// Example: index 3 while paused on this same playlist starts nothing, yet the request is
		// still consumed.
		if (autoPlayTrackIndex >= 0) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// A track starts when the service is stopped, or paused on a different playlist; paused
			// on this same playlist, nothing starts.
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoStartPending = false;
		}
		else if (autoStartPending) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
			autoStartPending = false;
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// A negative index, such as a row position the adapter no longer has, is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		audioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then looks up the item through the adapter; with no item, or no
	 * bound service, nothing is played. The service gets this playlist and a play intent carrying
	 * TRACK_INDEX. trackTitleView is nulled so that refreshPlaybackUi pulls the new now-playing
	 * text. If the connection has dropped, the same intent is also used to bind again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			trackTitleView = null;

			if (!serviceBound) {
				bindingPending = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file shared by every activity that opens it, unlike getPreferences,
	 * which holds only this activity's list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the icon, and commits the
	 * name under REPEAT_MODE synchronously. A toast is shown only for a non-empty message; menu
	 * selections pass null.
	 */
	private void setRepeatModeWithMessage(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Shuffles the local list first, then the service's list, unless hasSameOrder reports that it
	 * already matches ours. Shuffle mode goes into PLAYLIST_MODE, and the toast follows the same
	 * rule as for repeat.
	 */
	private void setShuffleModeWithMessage(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !current.hasSameOrder(playlist)) {
					// the service's playlist was not shuffled together with ours
					current.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name is parsed with valueOf, so it must be one of the enum names that
	 * setRepeatModeWithMessage writes; without a stored value, OFF is the default. The playlist
	 * and service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode :
					(audioService != null) ? audioService.getRepeatMode() :
							Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = (playlist != null) ? playlist.shuffleMode :
					(audioService != null) ? audioService.getShuffleMode() :
							Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackPosition() {
		if (layoutManager == null) {
			return;
		}
		// use first item that's entirely visible
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		// use preferences to save the current list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					// Player state and current track index are stored only when a playlist exists;
					// the list index is always written.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Share is forced to show as an action with its own icon while shareOptionEnabled is set;
		// otherwise it is taken out of the menu.
		int shareMenuId = R.id.share;
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(shareMenuId);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(shareMenuId);
		}

		// The refresh item is kept only when needed, and a progress request that came earlier is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			// remove the refresh item that was included in the inflated menu
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the saved modes. Example: repeat ONE_TRACK checks
		// repeat_mode_single, and any mode not listed keeps repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem child = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem child = subMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		switch (item.getItemId()) {
			// Saves the scroll position before restarting expansion, so the rebuilt list can
			// scroll back to it.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				audioEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			// Share text: the service's now-playing title wrapped in listening_to, then the
			// current item's URL, when the service has a track. Otherwise describeTrack of the
			// selected track is used, and with nothing at all the app name is used. Example: title
			// "Song" plus URL "u" gives listening_to("Song") followed by " u".
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// get selected track
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to,
							AppInfo.getAppName(this, accentColor));
				}
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(i);
				handled = true;
				break;
			// Shuffle entries leave handled false, so the selection is also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries change anything only when a playlist exists; otherwise the superclass
			// gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs reports as this
	 * screen's playlist; most controls only drive the service in that case.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item id is the track index and its group id is the action, and
	 * onContextItemSelected decodes both. The ringtone entry also needs a device with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(selectedIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(selectedIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(RING_GROUP_TRACK_INFO, selectedIndex, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(RING_GROUP_RINGTONE, selectedIndex, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(RING_GROUP_NOTIFICATION, selectedIndex, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(RING_GROUP_ALARM, selectedIndex, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(RING_GROUP_SHARE, selectedIndex, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index; -1 marks an item this screen did not add.
		int selectedIndex = menuItem.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		AudioItem item = null;
		switch (menuItem.getGroupId()) {
			// Only records the track and opens the waiting dialog; onPrepareDialog for
			// DIALOG_WAITING starts the real lookup.
			case RING_GROUP_TRACK_INFO:
				if (playlist != null) {
					item = playlist.getItem(selectedIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrack = item;
						showDialog(DIALOG_WAITING);
					}
				}
				break;
			case RING_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent i = null;
					if (playlist == null) {
						Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					else {
						// get selected track
						item = playlist.getItem(selectedIndex);
						if (item != null) {
							String text = describeTrack(item);
							if (text.length() == 0) {
								text = getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}

							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			// Sound entries first need the system-settings write permission, then storage
			// permission. When settings can already be written the chain starts at the storage
			// step, otherwise at the settings screen.
			case RING_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(RING_TYPE_NOTIFICATION, selectedIndex);
					}
					else {
						requestWriteSettingsForSound(RING_TYPE_NOTIFICATION, selectedIndex);
					}
				}
				break;
			case RING_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(RING_TYPE_ALARM, selectedIndex);
					}
					else {
						requestWriteSettingsForSound(RING_TYPE_ALARM, selectedIndex);
					}
				}
				break;
			case RING_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(RING_TYPE_RINGTONE, selectedIndex);
					}
					else {
						requestWriteSettingsForSound(RING_TYPE_RINGTONE, selectedIndex);
					}
				}
				break;
			// Only for downloadable, non-live tracks. A play intent for this track and playlist is
			// wrapped in a PendingIntent and given to the cache service, which can start playback
			// once the download ends. A bound cache service is called directly; otherwise the
			// cache service is started with the same data as extras.
			case CONTEXT_GROUP_PLAY_AND_CACHE_TRACK:
				if (playlist != null) {
					item = playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(); with flag 0, a request code and intent matching
						// an existing one would return that PendingIntent instead of a new one.
						int requestCode = NotificationIds.nextId();
						Playlist currentPlaylist = playlist;
						String fileTitle = item.title;
						// start the service again to play the cached track
						Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", selectedIndex);
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360540_PlaylistManager.getActionPrefix());
						if (fileTitle != null && !fileTitle.isEmpty()) {
							playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", fileTitle);
						}
						// A PendingIntent that reloads this screen's JSON playlist is sent along,
						// so that whoever plays the cached track can rebuild the playlist.
						Intent loadIntent = Audio360540_PlaylistManager.createLoadIntent(this, "Audio360540_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
						playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true, playPendingIntent);
							}
							else {
								// start the cache service and pass it the autoplay pending intent
								Intent downloadIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							audioEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD_TRACK:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(selectedIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			case CONTEXT_GROUP_ADD_TO_CACHE:
				if (playlist != null) {
					item = playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
						}
						else {
							Intent downloadIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_PLAY_CACHED_TRACK:
				playTrack(selectedIndex);

				audioEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PLAY_TRACK:
				playTrack(selectedIndex);

				audioEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the selected row is the service's current track on this
			// same playlist.
			case CONTEXT_GROUP_PAUSE_TRACK:
				if (audioService != null) {
					if (playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_GROUP_STOP_TRACK:
				if (audioService != null) {
					if (playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// For the current track of this playlist, the player seeks to 0 and any cached
			// progress is reset. For another track, only the cached progress is reset, which needs
			// a bound cache service. The list is redrawn only when something was reset.
			case CONTEXT_GROUP_REWIND_TRACK:
				if (audioService != null && playlist != null) {
					boolean hasProgress = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(selectedIndex), 0);
						}
						hasProgress = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(selectedIndex), 0);
						hasProgress = true;
					}
					if (hasProgress) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_REMOVE_FROM_CACHE:
				if (playlist != null) {
					item = playlist.getItem(selectedIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.url);
						}
						else {
							// start cache service, will remove download and delete cached file
							Intent deleteIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Stores the request before any dialog, because the grant arrives later in
	 * onRequestPermissionsResult. The ring type doubles as the permission request code. When
	 * permission is already held the sound is set at once. Example: RING_TYPE_ALARM (3) maps to
	 * RingtoneManager.TYPE_ALARM.
	 */
	private void requestStoragePermissionForSound(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingSelectedIndex = selectedIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// the pending request code and index are used when the request is granted
										ActivityCompat.requestPermissions(Audio360540.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingSelectedIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSelectedIndex = -1;
							}
						}
				);
			}
			else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case RING_TYPE_RINGTONE:
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RING_TYPE_NOTIFICATION:
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RING_TYPE_ALARM:
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingSelectedIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener onclick,
										 DialogInterface.OnCancelListener oncancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onclick)
				.setNegativeButton(android.R.string.cancel, onclick)
				.setOnCancelListener(oncancel)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is the ring type, and the track comes from pendingSelectedIndex. Both
		// pending fields are reset after every result, including results handed to the superclass.
		switch (requestCode) {
			case RING_TYPE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSelectedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RING_TYPE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSelectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RING_TYPE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSelectedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingSelectedIndex = -1;
	}

	/**
	 * The positive button opens the system page for this package's write-settings permission; the
	 * return lands in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsForSound(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingSelectedIndex = selectedIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// open Settings activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSelectedIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSelectedIndex = -1;
					}
				}
		);
	}

	/**
	 * Below API 23 there is no runtime check for writing settings, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		else {
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * Drops the finished task and the pending track, then builds the dialog texts on the UI
	 * thread.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackInfo info) {
		this.loadTask = null;
		pendingTrack = null;
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_WAITING);

				// With no info, or the empty value, only the item title is shown and the status
				// section is empty, so its rows are hidden.
				if (info == null || info == TrackInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					String newline = System.getProperty("line.separator");
					// Example: item "Radio" with song "Tune" gives "Radio", two line separators,
					// then "Tune".
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + newline + newline + info.getSongTitle();
					}
					else {
						trackInfoTitle = item.title;
					}

					// Status section: online or offline, then current/unique listeners, peak,
					// maximum and bitrate, one per line, each from its format string.
					trackInfoShoutcast =
							getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
									getString(R.string.metadata_current_listeners,
											info.currentListeners,
											info.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
									getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are blanked so those dialog rows are hidden; the scroll
				// offset starts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewTrackInfo(item.url);
			}
		});
	}

	/**
	 * Clears the previous track's info, so no earlier value stays in dialog 2.
	 */
	void resetTrackInfo() {
		// With all six fields empty, onPrepareDialog hides every optional row and shows the
		// no-title text.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * New info starts scrolled to the top, as in onTrackInfoReady.
	 */
	void updateTrackDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
	 */
	void refreshTrackInfoView() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * False for a null path or for the stream that last failed. Example: lastErrorHtml "u1" and
	 * path "u1" gives false, and path "u2" gives true.
	 */
	private boolean isNewTrackInfo(String path) {
		return (path != null && !path.equals(lastErrorHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_WAITING:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait stops the running lookup and drops the dialog, but only when
				// a lookup exists.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingTrack = null;

							removeDialog(DIALOG_WAITING);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Runs on every showDialog of the info dialog. Each of the five sections (title aside)
			// shows its heading, divider and text when the field is non-empty, and hides all three
			// otherwise.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView control = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.title_text);
			if (control != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					control.setText(trackInfoTitle);
				}
				else {
					String title = getString(R.string.track_has_no_title);
					control.setText(title);
				}
			}
			View heading = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_heading);
			View line = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			heading = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_heading);
			line = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			heading = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_heading);
			line = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			heading = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_heading);
			line = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			heading = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_heading);
			line = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll restore is posted so it runs after the text has been laid out. It
					// is applied only when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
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
		else if (id == DIALOG_WAITING) {
			// With nothing pending, the waiting dialog is removed by a posted runnable, after this
			// callback returns.
			final AudioItem pendingItem = pendingTrack;
			if (pendingItem == null) {
				if (uiHandler == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_WAITING);
					}
				});
			}
			else {
				// Live streams query the stream unless it is the one that last failed, in which
				// case empty info is shown at once. A null result records the URL so later
				// requests skip it.
				if (pendingItem.type.isLiveStream()) {
					if (isNewTrackInfo(pendingItem.url)) {
						pendingTrack = pendingItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo info) {
								if (info == null) {
									// remember the stream whose status could not be read
									lastErrorHtml = pendingItem.url;
								}
								onTrackInfoReady(pendingItem, info);
							}
						};
						TrackInfoFetchTask streamTask = new TrackInfoFetchTask(callback);
						loadTask = streamTask;
						streamTask.execute(pendingItem.url);
					}
					else {
						onTrackInfoReady(pendingItem, TrackInfo.empty());
					}
				}
				else {
					pendingTrack = pendingItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo info) {
							onTrackInfoReady(pendingItem, info);
						}
					};
					// Asset tracks open a descriptor under the playlist folder, or the default
					// folder when there is no playlist. Example: folder "F" and URL "a.mp3" open
					// "F/a.mp3". Other tracks are read from their URL.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						loadTask = assetTask;
						try {
							String filename = pendingItem.url;
							String assetFolder = playlist != null ? playlist.folder : "Audio360540/playlist_827791_647284_360540";
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}
							assetTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_WAITING);
									}
								});
							}
						}
					}
					else {
						MetadataTask metadataTask = new MetadataTask(callback);
						loadTask = metadataTask;
						metadataTask.execute(pendingItem.url);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				// Returning from the settings screen: if writing is now allowed, the saved ring
				// type and track continue to the storage permission step; otherwise the request is
				// dropped.
				if (canWriteSettings()) {
					// continue by requesting permission to write external storage
					if (pendingRequestCode != -1 && pendingSelectedIndex != -1) {
						requestStoragePermissionForSound(pendingRequestCode, pendingSelectedIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingSelectedIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a device reporting no phone
	 * type is excluded.
	 */
	private boolean hasTelephony() {
		TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// WiFi only devices report no phone type
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows its own toast. SetRingtoneService
	 * then receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int selectedIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() &&
							soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(i);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this screen; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the URL.
	 * Example: title "T", artist "A", no album, year "Y", URL "u" gives "T (A, Y) u". With no
	 * title, the URL alone is used. The result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String path = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					path = title + " (";
					if (hasArtist) {
						path = path + artist;
						if (hasAlbum) {
							path = path + ", " + album;
						}
						if (hasYear) {
							path = path + ", " + year;
						}
					}
					else if (hasAlbum) {
						path = path + album;
						if (hasYear) {
							path = path + ", " + year;
						}
					}
					else if (hasYear) {
						path = path + year;
					}
					path = path + ")";
				}
				else {
					path = title;
				}
				if (item.hasUrl()) {
					if (path.length() > 0) {
						path = path + " ";
					}
					path = path + item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					path = item.url;
				}
			}
		}
		path = getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, path);
		return path;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent i = null;

		int id = v.getId();
		// Play hands the playlist to the service and starts the playlist's current index, or 0
		// when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				i = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				i.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", index);
				i.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
				startService(i);

				audioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				i = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				i = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this playlist; otherwise they only
			// move the local cursor and redraw the list.
			if (isPlayingPlaylist()) {
				i = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				i = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatModeWithMessage(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view; before the menu exists, only the request is recorded
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Polls the service position into the seek bar and the time text, then reschedules itself
	 * after 1000 ms while the service is playing. It stops once playback stops, the service is
	 * gone or the seek bar has been released in onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int progress = audioService.getPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.format(progress));
			}
			else {
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// reschedule after a short delay
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks the seek bar up again each time, because onStop nulls it. The bar is enabled only
	 * while the service plays this playlist; its maximum is the track duration, and the title is
	 * reloaded only when trackTitleView is null. Only user drags seek, and only on this playlist.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormat.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// clear progress info, but don't overwrite title
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar,
											  int progress,
											  boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Asks the manager to load the JSON file within the given age in milliseconds. The answer
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		// use Audio360540_PlaylistManager class for loading/saving the playlist
		Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.LOAD",
				null, this, Audio360540_PlaylistManager.class);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
				"Audio360540_playlist.json");
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(playIntent);
	}

	private void savePlaylist() {
		// use Audio360540_PlaylistManager class for loading/saving the playlist
		Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.action.SAVE",
				null, this, Audio360540_PlaylistManager.class);
		playIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
				"Audio360540_playlist.json");

		// The manager reads the playlist through the static setter, so it is set before the SAVE
		// action is started.
		Audio360540_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so exactly one of play and pause is visible:
		// pause while this list plays, play otherwise.
		boolean isPlayingTrack = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		// SHUFFLE only changes the tint and keeps the current drawable; the other modes reset to
		// the shuffle drawable in the inactive tint.
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		// ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the active
		// tint, OFF the inactive one.
		switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttributeColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Empty or null messages are dropped; the single Toast is made lazily and its text replaced
	 * each time.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// Kept in statusText before the view lookup, so the text is saved even when the view is
		// missing.
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Needs a bound cache service; the cache path is mapped to a file through getPath and checked
	 * on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	private void stopBlinking() {
		// Shows the time again, because a stopped blink may have left it INVISIBLE.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// copies the service's current track position into the loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.validate();
			if (!audioServicePlaylist.isEqualTo(playlist)) {
				if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
				if (audioServiceIndex == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem())) {
					// fall back to locating the current track in the loaded playlist
					AudioItem audioServiceItem = audioService.getCurrentItem();
					if (audioServiceItem != null) {
						audioServiceIndex = loadedPlaylist.indexOf(audioServiceItem);
						if (audioServiceIndex == -1) {
							audioServiceIndex = loadedPlaylist.indexOfUrl(audioServiceItem.url);
						}
					}
					else {
						audioServiceIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(audioServiceIndex)) {
					loadedPlaylist.setCurrentIndex(audioServiceIndex);
				}
			}
			// The player state is copied and the service is given the loaded list, including when
			// the service had no playlist.
			loadedPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Each tick flips the time view between visible and invisible, so a paused track's time
	 * blinks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service is taken from the binder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// state of current track
			refreshPlaybackUi();
			if (audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// An empty service takes this playlist. When the service already holds the same list,
			// its object is adopted here and in the adapter, so both share one cursor. A different
			// list is left playing. Pending auto-play then starts.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					// service is ready
					playTrack(0);
					autoStartPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Switches the cache service to the shared cache file, then merges this screen's own
			// cache file into it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio360540_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeLoader = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service either has no list or has the
				// old one, so the new list can be pushed to it after the swap.
				boolean isPlayingLocal = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// The saved modes override the ones stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// set the loaded playlist in the service
				Playlist loadedPlaylist = Audio360540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIcons();

					// The loaded list, now synced with the service's position, is written back to
					// the file.
					savePlaylist();

					if (isPlayingLocal) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null &&
							isPlayingPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// start playlist expansion in background
				expandPlaylist();
			}
			else if ("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, minus the save, since the expand request asked
				// the manager to save after expanding; the refresh progress stops even when no
				// list arrived.
				boolean isPlayingLocal = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// set the loaded playlist in the service
				Playlist loadedPlaylist = Audio360540_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateModeIcons();

					if (isPlayingLocal) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brameria.laguendangstaruniapopuler.Audio360540.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf; only a failed expansion changes the UI
				// here, by stopping the refresh progress.
				String status = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				switch (PlaylistStatus.valueOf(status)) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
				intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button with zero progress. Stopped
				// resets progress and blanks the title unless it is the no_track text. Playing
				// refreshes the playback UI. Paused starts the blink. The list is redrawn after
				// any state.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from SEEK_POSITION, 0 when absent, and is shown on both
					// the bar and the time text.
					int position = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A real text is blanked when the
				// service is stopped and the current title is not no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (!"com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Must be set before execute, because both callbacks dereference it; the background pass
		 * reads the activity's playlist and services directly.
		 */
		Audio360540 activity;

		// executed in the UI thread
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (listChanged && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] p) {
			// Reconciles each track's cache record with disk and player state. Cancellation is
			// checked before every item, returning the changes made so far. The result says
			// whether the list needs a redraw.
			boolean listChanged = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isPlayingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// When another playlist is playing, each item is compared against
						// AudioItem.empty() to decide whether it is the current track.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							return new Boolean(listChanged);
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = (item.isSameAs(currentItem));
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(uri);
								// A pinned record is unpinned when caching is off or its file is
								// gone; with cacheEnabled false, exists is false whatever is on
								// disk.
								if (cacheInfo.pinned) {
									boolean exists = (cacheEnabled && activity.cachedFileExists(cacheInfo.path));
									if (!exists) {
										activity.audioCacheService.setPinned(uri, false);
										listChanged = true;
									}
								}
								else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = (cacheEnabled && activity.cachedFileExists(cacheInfo.path));
									if (exists) {
										activity.audioCacheService.setPinned(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									listChanged = true;
								}
								CacheItem.Status state = cacheInfo.status;
								// Queued records start downloading only with auto-download on, and
								// only for downloadable, non-live tracks. PLAYING or STREAMING
								// records of any track other than the one now playing become
								// STOPPED.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) &&
										(!isPlayingPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									listChanged = true;
								}
							}
							// The playing track's record takes STREAMING or PLAYING from the
							// service, or PAUSED, whatever the cache says.
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									listChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the pinning and downloaded-file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							return new Boolean(listChanged);
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(uri);
								if (cacheInfo.pinned) {
									boolean exists = (cacheEnabled && activity.cachedFileExists(cacheInfo.path));
									if (!exists) {
										activity.audioCacheService.setPinned(uri, false);
										listChanged = true;
									}
								}
								else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = (cacheEnabled && activity.cachedFileExists(cacheInfo.path));
									if (exists) {
										activity.audioCacheService.setPinned(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Context menu group ids; the ring groups (1 to 4 and 6) and the cache and playback groups (11
	 * to 19) are all distinct, so the switch on getGroupId picks one action.
	 */
	private static final int RING_GROUP_TRACK_INFO = 6;
	private static final int RING_GROUP_SHARE = 4;
	private static final int RING_GROUP_RINGTONE = 1;
	private static final int RING_GROUP_NOTIFICATION = 2;
	private static final int RING_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_PLAY_AND_CACHE_TRACK = 11;
	private static final int CONTEXT_GROUP_ADD_TO_CACHE = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
	private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY_CACHED_TRACK = 15;
	private static final int CONTEXT_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_GROUP_REWIND_TRACK = 18;
	private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * Activity result code for the write-settings screen, kept apart from the ring types 1 to 3,
	 * which double as permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final int RING_TYPE_RINGTONE = 1;
	private static final int RING_TYPE_NOTIFICATION = 2;
	private static final int RING_TYPE_ALARM = 3;

	/**
	 * Ids for showDialog and removeDialog: 2 is the track info dialog, 3 is the waiting spinner.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING = 3;
}
