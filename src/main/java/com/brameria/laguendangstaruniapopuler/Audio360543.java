/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, binds to AudioService to play
 * tracks, and mirrors playback in a seek bar, time labels and the play/pause, shuffle and repeat
 * controls. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Audio360543_PlaylistManager, whose local broadcasts replace the activity's
 * playlist and pass it to the service. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service callbacks and broadcasts reach the screen only while it is started.
 * Shuffle and repeat choices are kept in shared preferences, and context-menu actions cover track
 * info dialogs, sharing, cache downloads and setting a track as ringtone, notification or alarm
 * sound after permission checks.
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

import com.brameria.laguendangstaruniapopuler.Playlist.RepeatMode;
import com.brameria.laguendangstaruniapopuler.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click listener and as the adapter's row-click and context-menu callbacks,
 * so taps on rows arrive in onItemClick and long presses in onCreateTrackContextMenu, with the
 * chosen entry handled in onContextItemSelected.
 */
public class Audio360543 extends AndromoActivity 
  implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator {
  /**
   * Static, so one helper is shared by all instances; only isParentReachable uses it.
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
  int accentColor = -1;
  private static boolean enabled = true;

  /**
   * Last text written to the title view by setTrackTitle; saved in the bundle so the title comes
   * back after rotation, and compared with the no_track string when state broadcasts decide
   * whether to blank the title.
   */
  private String statusText;

  /**
   * State of the permission flow: the context-menu group (1 ringtone, 2 notification, 3 alarm) and
   * the row index waiting for a permission or settings result; -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * When true, the next service connection or playlist refresh starts track 0; it is cleared after
   * one use.
   */
  private boolean startFromFirstTrack;
  private boolean configChanging;
  /**
   * True when the track resources must be expanded by the playlist manager; it drives loading in
   * onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * Row requested through the AutoPlayTrack intent extra; consumed once by onServiceConnected or
   * refreshPlaylistView, then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu starts the spinner once the refresh item is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; saved and restored with the other flags
   * across rotation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 (track info) is open. The trackInfo fields below hold its text and scroll
   * position so onPrepareDialog can refill it after a rotation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoYear;
  int trackInfoScrollY;

  /**
   * Item whose info dialog 3 is fetching; saved as a Parcelable so a rotation during the fetch
   * counts as a pending track-info request in onCreate.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with an item's URL by isNewTrackInfo; a live stream whose URL equals this value gets
   * empty info instead of a new network request.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Set from cacheConnection; when audioCacheService is null, cache actions fall back to starting
   * AudioCacheService with an intent.
   */
  private boolean cacheServiceBound;
  private BackgroundTask cacheServiceHandle;
  private AudioCacheService audioCacheService;

  /**
   * View references looked up lazily; onStop clears trackTitleView and seekBar so they are found
   * again after a restart.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView timeTotalView;
  private TextView timeCurrentView;

  private Toast toast = null;

  // Placeholder colors until the toolbar colors are known
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView playlistView;

  /**
   * serviceBindPending stops onStart from calling bindService a second time while a connection is
   * still in flight; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  private AudioService audioService;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder, whose serviceReference yields the running
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlayerUi();

      // A paused service gets a steady time label rather than a blinking one.
      if (audioService.getState() == AudioService.State.Paused) {
        if (blinkTimer != null) blinkTimer.stop();
      }

      // Three cases: if the service has no tracks, the activity's playlist becomes the service's;
      // if it holds the same playlist, the activity adopts the service's instance so both work on
      // one object; otherwise the service keeps its own playlist untouched.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // The adapter is rebound so the rows show the service's instance, including its current
          // index.
          AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A pending auto-play row takes priority over startFromFirstTrack; each is cleared after
        // one use so a later reconnection doesn't restart playback.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startFromFirstTrack = false;
        }
        else if (startFromFirstTrack) {
          playTrack(0);
          startFromFirstTrack = false;
        }
      }

      // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
      // preferences.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // switchFile is called with the shared cache file name before mergeCache receives this
      // screen's own cache file name.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio360543_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheServiceHandle = null;
    }
  };

  private int swatchColor;
  /**
   * Each switch gates both adding its entry in onCreateTrackContextMenu and acting on it in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Controls whether the share action stays in the toolbar or is removed from the options menu.
   */
  private boolean shareOptionEnabled = true;

  /*
   * Blink timer
   */
  private boolean blinkState = false;
  /**
   * Each tick flips the current-time label's visibility. blinkState starts false, so the first
   * tick hides the label, the second shows it, and so on. The receiver starts the timer on
   * Preparing, Playing and Stopped and stops it on Paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkState) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        blinkState = !blinkState;
      }
    }
  });

  /*
   * Progress timer
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service once a second: the position goes to the seek bar and the time label, and the
   * runnable reposts itself only while the service is playing, so the loop ends on pause or stop.
   * A position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        // seekBar is nulled in onStop, which also ends the loop once the screen is stopped.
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
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio360543_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Order matters here: the control stub is inflated before the buttons are looked up, the
   * RecyclerView gets its layout manager before refreshPlaylistView sets an adapter, and saved
   * state is read before the playlist is chosen, because a pending track-info dialog changes the
   * allowed age of the saved playlist file.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio360543_activity_title);

    // Control buttons
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps its own layout id instead of one from the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    // The buttons are cached in fields; updatePlayPauseButtons reuses them and looks them up only
    // when still null.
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
    ImageButton btn = (ImageButton)findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    // Get the list view
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);

    // Create and set a LinearLayoutManager
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Get the theme
    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    // Orientation change?
    boolean trackInfoPending;
    // trackInfoPending becomes true when the info dialog was open or a fetch was running at the
    // last save.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The key string must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
            
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Get the status of the player
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text saved before rotation; a null value leaves the layout's text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Should we start the progress spinner after options menu creation or not?
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Need the refresh action?
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, which means no auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startFromFirstTrack = false;

    // Make a new playlist?
    boolean hasManagedPlaylist = Audio360543_PlaylistManager.isLoadingOrExpanding(this);
    if (!hasManagedPlaylist) {
      playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio360543_track_types,
                  R.array.Audio360543_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Allowed age of the saved playlist file: 24*60*60*1000 = 86,400,000 ms, one day,
        // normally, and 0 when the info dialog is open or pending.
        long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? (24 * 60 * 60 * 1000) : 0;

        // Try to load the playlist file
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A playlist that isn't expandable is built at once from the four resource arrays with the
        // stored shuffle and repeat modes; the class name becomes the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360543/playlist_827791_647284_360543";
        builder = builder.fromResources(this,
                  R.array.Audio360543_track_files,
                  R.array.Audio360543_track_titles,
                  R.array.Audio360543_track_descriptions,
                  R.array.Audio360543_track_types);
        builder.source = Playlist.Source.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.id = getClass().getName();

        playlist = builder.build();
        // Binds the new playlist to the list and restores the saved scroll row.
        refreshPlaylistView();
      }
    }
    else {
      // Have a managed playlist
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio360543_track_types,
            R.array.Audio360543_track_files);
      }

      // Shows the spinner at once, or defers it via progressWhenReady until the menu exists.
      if (Audio360543_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Take over audio
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The rotation is kept in a field; nothing else in this class reads it.
      rotation = display.getRotation();
    }

    // Set the colors using the toolbar theme
    applyToolbarColors(-1);
  }

  /**
   * A color of -1 derives primaryColor from the toolbar theme as a contrast color; any other value
   * is used as given. secondaryColor is a muted mix of the theme primary and primaryColor, or
   * equals primaryColor when no toolbar theme attribute is found. If the attribute is missing and
   * color is -1, primaryColor keeps its current value.
   */
  private void applyToolbarColors(int color) {
    // Get the toolbar primary color
    if (color == -1) {
      int toolbarThemeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId));
      }
    }
    else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;

    // Find the secondary color
    int toolbarThemeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId), primaryColor);
    }

    // Update the controls with the new colors
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators take secondaryColor here; updateShuffleIcon and updateRepeatIcon switch them
    // to primaryColor when a mode is active.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    // Update the music control background color
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }

    applyToolbarColors(swatchTextColor);
  }

  private static String getEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    // Binding and the three receivers set up here are undone in onStop, so any receiver added must
    // be unregistered there too to keep the pairing.
    super.onStart();

    // Read from preferences; the bind intent below still passes player type 0.
    playerType = PodcastPreferences.getPlayerType(this);

    // Connect to the playback service
    if (!serviceBound) {
      if (!serviceBindPending) {
        // Marked pending before bindService so a second onStart before onServiceConnected does not
        // bind again; BIND_AUTO_CREATE creates the service if it isn't running.
        serviceBindPending = true;
        Intent i = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null,
            Audio360543.this, AudioService.class);

        i.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
        bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Register for local player events
    if (audioServiceReceiver == null) {
      IntentFilter f = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
      f.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
      f.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
      f.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
      f.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, f);
      }
    }

    // Register for set ringtone events
    if (setRingtoneReceiver == null) {
      IntentFilter f = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
      f.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
      }
    }

    // Register for playlist manager events
    if (playlistManagerReceiver == null) {
      IntentFilter f = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_LOADED");
      f.addAction("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      f.addAction("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_SAVED");
      f.addAction("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      f.addAction("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
      }
    }

    // Before the first connection audioService is null and this only disables the seek bar;
    // onServiceConnected calls it again with the service.
    updatePlayerUi();
  }

  @Override
  protected void onRestart() {
    // Runs when returning from a stopped state, not on first start.
    super.onRestart();

    // Check the state of the playlist
    if (playlistExpandable) {
      AdHelper.refresh();

      // For expandable playlists the manager's last status decides: EXPANDED starts a new
      // expansion, SAVED reloads the file with the one-day limit, and other statuses do nothing.
      PlaylistStatus status = Audio360543_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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

    // Save the current list index and playback state to preferences
    savePlaybackState();

    // Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
    // here.
    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Reloads the ad into the same container as onCreate once the delayed load fires.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist
    if (playlistExpandable) {
      // Saving is skipped while the manager reports it is saving or expanding.
      if (!Audio360543_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      // The sync task is cancelled before the service connection goes away.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindPending = false;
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

    // Dropping these makes updatePlayerUi and setTrackTitle look the views up again after a
    // restart; with seekBar null, progressRunnable stops reposting.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears progressWhenReady so it isn't restarted on the next menu
    // creation.
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Don't update the dialog anymore
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfoItem = null;

    // The blink timer and the service reference are released here, not in onStop, so they persist
    // through a stop and restart.
    if (blinkTimer != null) blinkTimer.stop();
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Each key written here is read back in onCreate under the same name.
    super.onSaveInstanceState(savedInstanceState);

    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is written only while the info dialog is shown; otherwise onCreate reads
    // the default 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Hands the manager an empty template playlist carrying folder, source, modes and id, plus the
   * four resource ids and the file name, with SAVE_AFTER_EXPANDING set; the outcome comes back to
   * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio360543_PlaylistManager.class);

    // Set mode before loading
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio360543/playlist_827791_647284_360543";
    builder.source = Playlist.Source.AUTOMATIC;

    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();

    builder.id = getClass().getName();

    Playlist p = builder.build();

    // The template is set as the manager's current playlist before the service is started with the
    // expand intent.
    Audio360543_PlaylistManager.setCurrentPlaylist(p);

    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360543_track_files);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360543_track_titles);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360543_track_descriptions);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360543_track_types);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360543_playlist.json");
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshProgress();
  }

  /**
   * Binds the current playlist to the list, creating the adapter on first use and swapping its
   * playlist afterwards, then scrolls to the row saved by savePlaybackState under listIndex
   * (default 0). With a bound service it also consumes a pending auto-play row or the
   * start-from-first flag.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) return;

    Playlist currentPlaylist = playlist;

    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new AudioListAdapter(Audio360543.this, this, this, currentPlaylist,
          R.layout.audio_list_row_audio360543));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
      if (adapter != null) adapter.setPlaylist(currentPlaylist);
    }

    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if (sharedPref != null) {
      int scrollY = sharedPref.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollY);
      }
    }

    if ((currentPlaylist != null) && (audioService != null)) {
      if (autoPlayTrackIndex >= 0) {
        boolean isMatching = currentPlaylist.isSameAs(audioService.getPlaylist());

        // Auto-play starts only if the service is stopped, or if it is paused on a different
        // playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isMatching)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        // Neither auto-play nor start-from-first was requested, so there is nothing to start.
        if (!startFromFirstTrack) return;

        boolean isMatching = currentPlaylist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isMatching)) {
          playTrack(0);
        }
      }

      startFromFirstTrack = false;
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0) return;

    // Play the item at the selected position
    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private int rotation = -1;

  /**
   * Selects the row in the activity playlist, then, if the adapter has an item there and a service
   * reference exists, makes that playlist the service's and sends the play action with the row
   * index. Otherwise only the selection changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          Audio360543.this, audioService.getClass());
      intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", index);

      startService(intent);
      // Clearing the reference makes updatePlayerUi write the new now-playing text, since it sets
      // the title only when this view is null.
      trackTitleView = null;

      // If the connection was lost, the same play intent is used to bind again; the pending flag
      // keeps onStart from binding twice.
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Shuffle and repeat modes live in this named preference file, apart from getPreferences, which
   * holds list position and player state.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the activity playlist, updates the icon, persists the name
   * with commit, a synchronous write, and shows the message only when non-empty; the options menu
   * passes null to stay silent.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE reshuffles the activity playlist; SEQUENTIAL only changes the mode field, leaving the
   * current order in place.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // When hasSameOrder reports that the service's playlist matches the activity's order, it
        // isn't shuffled again, so both keep one order.
        if ((playlist != null) && servicePlaylist.hasSameOrder(playlist)) {
          // Keep old order
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The stored preference wins, defaulting to OFF. valueOf returns a constant or throws on an
   * unknown stored name, so the playlist and service fallbacks below run only when getAudioPrefs
   * returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * Records the first fully visible row, or 0 when there is none (for example an empty list),
   * under listIndex, plus the playlist's player state name and current index; nothing is written
   * before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor ed = sharedPref.edit();
        if (ed != null) {
          ed.putInt("listIndex", index);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /*
   * Options Menu Behavior
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item, when enabled, is forced into the toolbar with its icon; otherwise it is
    // removed from the inflated menu.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionEnabled) {
      // Always show the share option in the toolbar
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item reference lets showRefreshProgress expand it into a spinner; without the
    // refresh action the item is removed and the reference cleared.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Spin if we aren't ready
      if (progressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, checking the submenu entries that match the stored modes;
    // SEQUENTIAL maps to the off entry, any other shuffle mode to the on entry.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = submenu.findItem(itemId);

        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;

        // Starts from the off entry, so a mode outside the three cases still checks off.
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }

        MenuItem repeatItem = submenu.findItem(itemId);

        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for them;
    // the repeat cases count as handled only when a playlist exists.
    switch (item.getItemId()) {
      case R.id.refresh:
        // Save the current list index and playback state to preferences
        savePlaybackState();

        expandPlaylist();

        handled = true;

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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
      case R.id.share:
        String shareText = "";
        // Prefers the service's now-playing text and the current item's URL. With text T and URL U
        // the result is listening_to(T) followed by a space and U; text equal to no_track is
        // skipped, leaving only the URL.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();

          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();

          if (item2 != null) {
            if (item2.hasUrl()) {
              if (shareText.length() > 0) {
                shareText += " ";
              }

              shareText += item2.url;
            }
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Without a service track, the activity playlist's current item is formatted by
          // buildShareText.
          shareText = buildShareText(playlist.getCurrentItem());
        }

        // As a last resort the text names the app.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a service intent rather than a direct call, as for the other transport
          // actions.
          startService(new Intent(audioService.getStopAction(), null, Audio360543.this, audioService.getClass()));
        }

        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlayingThisPlaylist() {
    // True only with a service reference, a playlist, and isSameAs reporting that the service
    // holds this playlist; the transport buttons and the receiver depend on it.
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's item id is the row index and its group id selects the action in
    // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if (playlist == null) {
      return; //Nothing to give the context menu for
    }
    
    if (!playlist.isValidIndex(index)) {
      return; // Not a playlist item
    }

    // Get the item for this position
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      // The info entry is added only when the row has an item; otherwise a generic header is used.
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also requires isPhoneCapable.
    if (ringtoneMenuEnabled && isPhoneCapable()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    
    if (notificationMenuEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    
    if (alarmMenuEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The row index comes back from the item id set in onCreateTrackContextMenu; -1 (NO_POSITION)
    // and unknown groups fall through to super.
    int index = item.getItemId();

    if (index == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        // Set as ringtone
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, index);
          } else {
            requestWriteSettingsThenSet(1, index);
          }
        }
        break;
      case 2:
        // Set as notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, index);
          } else {
            requestWriteSettingsThenSet(2, index);
          }
        }
        break;
      case 3:
        // Set as alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, index);
          } else {
            requestWriteSettingsThenSet(3, index);
          }
        }
        break;
      case 4:
        // Get share text
        Intent sendIntent = null;

        // Share selected item
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
              String shareText = buildShareText(selectedItem);

              // buildShareText wraps its result in listening_to, so the app-name text here is used
              // only if that wrapped text comes out empty.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }

              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      case 6:
        // Playlist item info
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            gettingTrackInfoItem = selectedItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        // Cache it
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              // A fresh request code per PendingIntent keeps Android from matching it to an
              // earlier one with an equal intent and reusing its extras.
              int requestCode = NotificationIds.nextId();

              // Save the current playlist
              Playlist currentPlaylist = playlist;
              String title = selectedItem.title;

              Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);

              if (currentPlaylist != null) {
                playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
              }

              playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360543_PlaylistManager.getActionPrefix());

              if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
              }

              // A second PendingIntent wraps the manager's load intent for the saved playlist
              // file, so the play request carries a way to reload the playlist.
              Intent loadIntent = Audio360543_PlaylistManager.createLoadIntent(this, "Audio360543_playlist.json");
              playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (autoPlayIntent != null) {
                // With a bound cache service the download starts directly; otherwise the same
                // request goes through a DOWNLOAD intent with AUTOPLAY set.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(selectedItem.url, false, true, autoPlayIntent);
                } else {
                  Intent downloadIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", selectedItem.url);
                  downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case 12:
        // Queue it
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.url);
              } else {
                Intent downloadIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", selectedItem.url);
                downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;
      case 13:
        // Cancel download
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.cancelDownload(selectedItem.url);
            }
          }
        }
        break;
      case 14:
        // Play
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        // Play from beginning
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause
        if ((audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, Audio360543.this,
              audioService.getClass()));
        }
        break;
      case 17:
        // Rewind
        if ((audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, Audio360543.this,
              audioService.getClass()));
        }
        break;
      case 18:
        // Clear progress
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(index), 0);
            }
            changed = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(index), 0);
              changed = true;
            }
          }

          if (changed) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);

          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(selectedItem.url);
            } else {
              Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", selectedItem.url);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  private void requestStoragePermissionThenSet(int requestCode, int index) {
    // requestCode is both the menu group (1 to 3) and the permission request code, which
    // onRequestPermissionsResult maps back to a ringtone type; the pending fields keep the row
    // because the permission result doesn't carry it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // Already granted: the tone is set at once and the pending state cleared. Previously denied:
    // an explanation dialog comes first, where OK requests the permission and cancel or back
    // clears the pending state.
    if (ContextCompat.checkSelfPermission(Audio360543.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation? Yes if they have already denied the request
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission
                  ActivityCompat.requestPermissions(Audio360543.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // Request the permission. Callback is onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Maps group 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types; any
      // other code sets nothing.
      switch (requestCode) {
        case 1:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
    
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionDialog(String message,
                               DialogInterface.OnClickListener onClickListener,
                               DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers back presses and taps outside.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The row comes from pendingTrackIndex, set before the request; an empty grantResults array
    // means the request was cancelled. Pending state is cleared afterwards in every case,
    // including codes handled by super.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void requestWriteSettingsThenSet(int requestCode, int index) {
    // Request code 50 is matched in onActivityResult, which checks canWrite again and continues to
    // the storage permission with the pending values.
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // System permission request start
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    boolean value = true;

    // Before API 23 (M) there is no runtime check for system settings, so the result stays true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      value = Settings.System.canWrite(this);
    }

    return value;
  }

  /*
   * Dialogs
   */
  void onTrackInfoReady(final AudioItem item, final TrackInfo info) {
    // Called from a fetch task's listener. State is cleared at once, while the dialog work is
    // posted to handler, which was created on the main thread during construction, so the dialogs
    // change on the UI thread.
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss the progress dialog
          removeDialog(3);

          // A non-empty song title is added after two line separators: item "Radio" with song
          // "Tune" gives "Radio", a blank line, then "Tune". The five-line stream block is filled
          // only when info is neither null nor TrackInfo.empty().
          if ((info != null) && (info != TrackInfo.empty())) {
            String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            
            // Builds five lines: the online or offline status, current and unique listeners, peak
            // listeners, max listeners, and bitrate.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          
          // Streams carry no artist, album or year, so those sections stay hidden in dialog 2.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          // showDialog(2) leads to onPrepareDialog, which fills the dialog from the fields set
          // above.
          showingTrackInfo = true;
          showDialog(2);

          isNewTrackInfo(item.url);
        }
      });
    }
  }

  /**
   * Clears the previous track's info, so no earlier value stays in dialog 2.
   */
  static void resetTrackInfo(Audio360543 audio) {
    audio.trackInfoTitle = audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    audio.trackInfoShoutcast = audio.trackInfoDescription = "";
  }

  /**
   * New text starts scrolled to the top, as in onTrackInfoReady.
   */
  static void refreshTrackInfoText(Audio360543 audio) {
    audio.trackInfoScrollY = 0;
  }

  /**
   * Drops the kept dialog 2, so the next showDialog(2) lays it out afresh.
   */
  static void updateTrackInfoLayout(Audio360543 audio) {
    audio.removeDialog(2);
  }

  private boolean isNewTrackInfo(String html) {
    // False for a null URL or one equal to lastBadHtml.
    return (html != null) && !html.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The framework keeps each created dialog until removeDialog, calling onPrepareDialog on every
    // show. Id 2 inflates the info layout and keeps trackInfoView for onPrepareDialog and
    // onSaveInstanceState; id 3 is an indeterminate progress dialog.
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and back both clear showingTrackInfo, so a later rotation doesn't reopen the
                // dialog.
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Clicked the back key - Dismiss the dialog
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });

        return progressDialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Preparing dialog 3 is what starts the fetch, so showDialog(3) triggers the request and
    // dialog 2 shows its result.
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Set contents

      if (!showingTrackInfo || (trackInfoView == null)) {
        return;
      }

      // Title
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // An empty or null title falls back to the track_has_no_title string.
        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
          textView.setText(trackInfoTitle);
        } else {
          textView.setText(getString(R.string.track_has_no_title));
        }
      }

      // Each optional section has a heading, a divider and a text; all three are shown together
      // when the field is non-empty and set to GONE otherwise. Artist, album, year, stream status
      // and description follow the same pattern.
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // The scroll restore sits in the description branch, so a saved position is applied only
          // when there is a description.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Have to wait for the layout to complete before scrolling
            scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
          }
        }
      } else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }
    } else if (id == 3) {
      // Three paths: live streams ask for stream info, assets are read from the APK's assets, and
      // other items have metadata downloaded; a null item just dismisses the progress dialog.
      AudioItem item = gettingTrackInfoItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // Check if we need to make a request for actual info
          if (isNewTrackInfo(item.url)) {
            // Request the stream info
            gettingTrackInfoItem = item;
            trackInfoTask = new TrackInfoFetchTask(new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoLoaded(final TrackInfo info) {
                onTrackInfoReady(item, info);
              }
            });
            ((TrackInfoFetchTask) trackInfoTask).execute(item.url);
          } else {
            onTrackInfoReady(item, TrackInfo.empty());
          }
        } else {
          gettingTrackInfoItem = item;

          // Shared by AssetInfoTask and MetadataTask. It clears task state, then on the UI thread
          // dismisses dialog 3 and shows dialog 2; null metadata falls back to the item's own
          // title and description.
          ItemInfoCallback callbacks = new ItemInfoCallback() {
            @Override
            public void onItemInfo(final TrackDetails metadata) {
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    if (metadata != null) {
                      trackInfoTitle = metadata.title;
                      trackInfoArtist = metadata.artist;
                      trackInfoAlbum = metadata.album;
                      trackInfoYear = metadata.year;
                      trackInfoShoutcast = metadata.shoutcast;
                      trackInfoDescription = metadata.description;
                    } else {
                      trackInfoTitle = item.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };

          if (item.isAsset()) {
            trackInfoTask = new AssetInfoTask(callbacks);
            try {
              String uri = item.url;
              // The asset path is folder + "/" + url: folder F and url a.mp3 give "F/a.mp3"; a
              // null or empty folder uses the URL alone. Without a playlist the fixed folder name
              // is used.
              String folder = playlist != null ? playlist.folder : "Audio360543/playlist_827791_647284_360543";

              if ((folder != null) && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }

              ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(uri));
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            // Download metadata
            trackInfoTask = new MetadataTask(callbacks);
            ((MetadataTask) trackInfoTask).execute(item.url);
          }
        }
      } else {
        // No item to look up, which can happen when dialog 3 is reshown after its item was
        // cleared; the progress dialog is just dismissed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Dismiss the progress dialog
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 50, from the write-settings screen, is handled; the result code is ignored and
    // canWrite is checked again instead.
    switch (requestCode) {
    case 50: {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }

      break;
    }
    default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean isPhoneCapable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid row, not a live stream, and
   * for ringtones a phone-capable device; each failure shows its own toast. Otherwise the item,
   * the playlist folder and the RingtoneManager type go to SetRingtoneService, whose replies come
   * to SetRingtoneReceiver.
   */
  private void setAsRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        // Get the item at the selected position
        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // Set the file as the ringtone
              Intent intent = new Intent(Audio360543.this, SetRingtoneService.class);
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
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    String name;

    // Only the three RingtoneManager types are accepted; the callers in this class pass only
    // those, and any other value throws.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * Title first, then whichever of album, artist and year exist in brackets, then the URL. Title
   * "Song", album "A" and artist "B" give "Song (A, B)"; title "Song" with only an artist "B"
   * gives "Song (B)". Without a title only the URL is used.
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        shareText = title;

        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          shareText += " (";

          if (hasAlbum) {
            shareText += album;

            if (hasArtist) {
              shareText += ", " + artist;
            }

            if (hasYear) {
              shareText += ", " + year;
            }
          } else {
            if (hasArtist) {
              shareText += artist;

              if (hasYear) {
                shareText += ", " + year;
              }
            } else { // Year
              if (hasYear) {
                shareText += year;
              }
            }
          }

          shareText += ")";
        }

        if (item.hasUrl()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }

          shareText += item.url;
        }
      } else {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          shareText = item.url;
        }
      }
    }

    // The result is wrapped in listening_to even when it is empty, for example for a null item.
    shareText = getString(R.string.listening_to, shareText);

    return shareText;
  }

  @Override
  public void onClick(View view) {
    // Dispatches by view id for the buttons registered in onCreate.
    if (view == null) return;

    int id = view.getId();

    if (id == R.id.play) {
      // Plays the playlist's current row, or 0 without a playlist; nothing happens until the
      // service is bound.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent i = new Intent(audioService.getPlayAction(), null, Audio360543.this,
            audioService.getClass());
        i.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        i.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
        startService(i);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, Audio360543.this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Audio360543.this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, previous and next go to the service; otherwise only
      // the activity playlist's selection moves and the list redraws.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, Audio360543.this,
            audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, Audio360543.this,
            audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.Trigger.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  private void showRefreshProgress() {
    // Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
    // spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true; // Will start spinning after the option menu has fully inflated
    }
  }

  private void hideRefreshProgress() {
    // progressWhenReady is cleared even without a menu item, so a deferred spinner is cancelled
    // too.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  private void updatePlayerUi() {
    // The seek bar is looked up on each call and enabled only when the service plays this
    // playlist; otherwise the rest of the controls are left unchanged.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService == null) || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);

        // Show the currently selected track's file name/title
        if (audioService.hasTrack()) {
          // The seek range is the track duration, in the same units as getPosition and seekTo.
          seekBar.setMax(audioService.getDuration());

          // The title is written only when the view reference was cleared, by playTrack or onStop,
          // so a title set by a broadcast isn't overwritten by every refresh.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTimeText(TimeFormat.format(dur));
          } else {
            setTotalTimeText("0:00");
          }

          // Start the progress updater
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          // No track selected
          seekBar.setProgress(0);
        }

        // Seek bar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only in this playlist's playback; the time label follows
            // the drag either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
            // Don't care
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
            // Don't care
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Asks the manager to load the JSON playlist file, passing the allowed age in milliseconds; the
   * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMillisecs) {
    Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.action.LOAD", null,
        this, Audio360543_PlaylistManager.class);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360543_playlist.json");
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.action.SAVE", null, Audio360543.this,
        Audio360543_PlaylistManager.class);
    saveIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360543_playlist.json");
    // The playlist to write is set on the manager before its service gets the SAVE intent.
    Audio360543_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the service plays and it is this playlist; in every other
    // case the play button shows.
    boolean p = playing && isPlayingThisPlaylist();

    // Lookup controls if necessary
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (p) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (p) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null) {
      // SHUFFLE only tints the current drawable; SEQUENTIAL and any other mode reset the drawable
      // and use the muted color.
      switch (mode) {
        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      // ONE_TRACK uses the repeat-one drawable; active modes use primaryColor and OFF the muted
      // secondaryColor.
      switch (mode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    // One Toast is created on first use and reused, so a new message replaces the text of one
    // still showing.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String str) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(str);
    }
  }

  private void setCurrentTimeText(String str) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(str);
    }
  }

  private void setTrackTitle(String str) {
    // Save it so it doesn't get wiped out
    statusText = str;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(str);
    }
  }

  // Hands the new playlist to the service, keeping the playing track selected
  private void attachPlaylistToService(Playlist newPlaylist) {
    // If the service has a different playlist that isn't the same as the new one, it is left alone
    // and nothing is attached. When the service holds the same playlist, the new one gets the
    // service's playing row and player state and then replaces it. At both call sites the playlist
    // field already refers to newPlaylist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // Runs before the isEqualTo/isSameAs comparisons below.
        Playlist.validate();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Make sure that we switch to the playing index
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's current index is trusted only when its item matches what the service is
          // playing; otherwise the playing item is searched in the new playlist by item, then by
          // URL. For example, index -1 with the playing item at row 4 gives 4.
          if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();

            if (currentAudioItem != null) {
              currentIndex = newPlaylist.indexOf(currentAudioItem);

              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(currentAudioItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index that is still -1 or out of range leaves the new playlist's selection as is.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reconciles the cache service's records with the playlist off the main thread and redraws the
   * list if any record changed. It reads the owner's playlist and services without locking while
   * the UI thread may replace them.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio360543 owner;

    @Override
    protected Object doInBackground(Object[] args) {
      Playlist ownerPlaylist = owner.playlist;
      boolean updateList = false;

      if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
        // With keepCache false no file counts as cached, so pinned items are unpinned and
        // downloaded ones reset to NONE.
        boolean keepCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (owner.audioService != null) {
          boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When another playlist is playing, an empty item stands in, so no row matches as the
          // playing one.
          AudioItem playingAudioItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : (AudioItem.empty());

          int limit = owner.playlist.size();
          for (int i = 0; i < limit && !(isCancelled()); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);

            if (audioItem != null) {
              String uri = audioItem.url;

              boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);

              // Process the item in the playlist
              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                // A pinned item whose cache file no longer exists is unpinned.
                if (cacheItem.pinned) {
                  boolean inCache = false;

                  if (keepCache) {
                    if ((owner.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                      File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.path));
                      inCache = cacheFile.exists();
                    }
                  }

                  if (!inCache) {
                    owner.audioCacheService.setPinned(uri, false);
                    updateList = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // Clear download status and update the list if the cache file no longer exists
                  boolean inCache = false;

                  if (keepCache) {
                    if ((owner.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                      File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.path));
                      inCache = cacheFile.exists();
                    }
                  }

                  if (inCache) {
                    // Pin it
                    owner.audioCacheService.setPinned(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }

                  updateList = true;
                }

                CacheItem.Status status = cacheItem.status;

                // Queued items start downloading when auto-download is on; rows left as PLAYING or
                // STREAMING that aren't the playing item are set to STOPPED.
                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    owner.audioCacheService.download(audioItem.url);
                  }
                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                  // Clean up stuck playing indices
                  if (!playingThisPlaylist || !isPlayingAudioItem) {
                    owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                    updateList = true;
                  }
                }
              }

              // The playing item's record is set to STREAMING, PLAYING or PAUSED from the live
              // service state; a stopped service leaves it unchanged.
              if (playingThisPlaylist && isPlayingAudioItem) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                  }

                  updateList = true;
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  updateList = true;
                }
              }
            }
          }
        } else {

          // Without a service only the pin and download checks run; play states aren't touched.
          int limit = owner.playlist.size();
          for (int i = 0; i < limit && !(isCancelled()); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);

            if (audioItem != null) {
              String uri = audioItem.url;

              // Process the item in the playlist
              if (owner.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                if (cacheItem.pinned) {
                  boolean inCache = false;

                  if (keepCache) {
                    if ((owner.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                      File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.path));
                      inCache = cacheFile.exists();
                    }
                  }

                  if (!inCache) {
                    owner.audioCacheService.setPinned(uri, false);
                    updateList = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // Clear download status and update the list if the cache file no longer exists
                  boolean inCache = false;

                  if (keepCache) {
                    if ((owner.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                      File cacheFile = new File(owner.audioCacheService.getPath(cacheItem.path));
                      inCache = cacheFile.exists();
                    }
                  }

                  if (inCache) {
                    // Pin it
                    owner.audioCacheService.setPinned(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }

                  updateList = true;
                }
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }

      return new Boolean(updateList);
    }

    @Override
    protected void onPostExecute(Object retVal) {
      // The Boolean from doInBackground says whether any record changed; a cancelled task doesn't
      // redraw.
      final boolean updateList = (Boolean)retVal;

      if (!isCancelled()) {
        if (updateList) {
          if (owner.playlistView != null) {
            RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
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

      // Broadcasts are ignored unless the service plays this playlist.
      if (!isPlayingThisPlaylist()) {
        // Not playing this playlist
        return;
      }

      if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
        intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);

        // The STATE extra must name an AudioService.State constant; valueOf throws on null or
        // unknown names.
        switch (AudioService.State.valueOf(stateStr)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // A stop resets position and time, shows the play button and blinks the time label; the
          // title is blanked unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
        }

        // Every state change redraws the rows so their status marks follow the service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates go only to a seek bar that is currently looked up.
          int position = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      } else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track; while stopped, new text is blanked unless the title already
        // shows no_track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");

        // An error message replaces the title, and statusText with it.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Sync the service only if it has no playlist or is playing this one
        boolean syncServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
  
        Playlist managerPlaylist = Audio360543_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          // The loaded playlist replaces the activity's and takes the stored modes before being
          // handed to the service and the list.
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
  
          attachPlaylistToService(playlist);
  
          refreshPlaylistView();
  
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
  
          // The loaded playlist is written back through the manager after binding.
          savePlaylist();

          if (syncServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerUi();

          // After a load, a paused service gets a steady time label.
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.State.Paused) {
              if (blinkTimer != null) blinkTimer.stop();
            }
          }
        }
      } else if ("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Expand
        // No saved file was usable, so the playlist is built by expanding the resources.
        expandPlaylist();
      } else if ("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Sync the service only if it has no playlist or is playing this one
        boolean syncServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
  
        Playlist managerPlaylist = Audio360543_PlaylistManager.getCurrentPlaylist();

        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
  
          attachPlaylistToService(playlist);
  
          refreshPlaylistView();
  
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
  
          if (syncServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner is hidden even when the manager had no playlist to hand over.
        hideRefreshProgress();
      } else if ("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.brameria.laguendangstaruniapopuler.Audio360543.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
        // UI, by hiding the spinner.
        String statusStr = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");

        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }
}
