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

public class Audio360548 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    // Determines whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Background color of the playback controls
    private int controlsBackgroundColor;

    /**
     * Status message.
     */
    private String statusText;

    /**
     * Audio service reference.
     */
    private AudioService audioService;

    /**
     * Receiver used by player UI to get notifications from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    private CacheStateTask cacheStateTask;

    // Track information dialog state
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Transient data for pending operations
    AudioItem pendingTrack;
    TrackInfoTask metadataTask;
    volatile String lastFailedHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    private BackgroundTask cacheConnectionHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1;
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int mainIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrackIndex = -1;

    private final static String EVENT_PREFIX = "event";

    /**
     * Get the parent class AndromoActivity functionality.
     *
     * @return Return true if parent activity can be determined.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get parent class names from a string array resource.
     *
     * @return Return an array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360548_activity_title);
    }

    /**
     * Get activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Do not use a custom window color for this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set content view layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Enable toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Do not enable a details option item in the toolbar.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Instance state from a prior saved instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for the audio player tab
        setToolbarTitle(R.string.Audio360548_activity_title);

        // Inflate music control bar
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of one
            // set by the stub. onToolbarSwatchReady later looks the bar up by R.id.music_controls.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlBar = musicControlStub.inflate();
            if (musicControlBar == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Initialize play button
        if (playButton == null) {
            // The play and pause buttons are fields because updatePlayPauseButtons toggles them
            // later; both places share this lazy lookup.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Initialize pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize previous button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Initialize next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Initialize shuffle indicator button
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Initialize repeat indicator button
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);              // use this setting to improve performance
        layoutManager = new LinearLayoutManager(this);   // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // Get accent color
        if (accentColor == -1) {
            // -1 marks the accent color as not yet resolved. Opaque white is also -1, so a white
            // accent cannot be told apart from an unresolved one.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore saved instance state
        boolean gettingTrackInfo = false;
        // gettingTrackInfo records that a track-info fetch was pending before recreation; it only
        // affects the playlist age chosen below.
        if (savedInstanceState != null) {
            // Get saved state for calling up track information
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // The key exists only when a fetch was pending, so null here means none was.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set playlist title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the flag that indicates the refresh item should be added to the toolbar and show progress
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get the flag that indicates the refresh item should be added to the toolbar
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get the flag that indicates the playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an auto-play extra in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The index is consumed by refreshPlaylistView or
            // onServiceConnected, whichever first has both a playlist and a bound service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false; // wait for service or playlist

        // Do not attempt to create or expand the playlist if the playlist manager
        // is already loading or expanding
        if (!Audio360548_PlaylistManager.isLoadingOrExpanding(this)) {
            // Handle expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio360548_track_types, R.array.Audio360548_track_files);
            if (playlistExpandable) {
                // Show refresh action item
                needRefreshAction = true;
                // Load the playlist from the saved file
                long maxAge = ((showingTrackInfo || gettingTrackInfo)
                        ? 0 : DateUtils.DAY_IN_MILLIS);
                // maxAge is 0 while the track-info dialog is shown or its fetch is pending, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. The playlist manager decides
                // how a saved file's age is compared with it.
                loadPlaylist(maxAge);
            }
            else {
                // Not expandable playlist; create the playlist
                Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                // The same playlist key and id are set in expandPlaylist, so built and expanded
                // playlists for this screen carry the same key and id.
                newPlaylistBuilder.folder = "Audio360548/playlist_827791_647284_360548";
                Playlist.PlaylistBuilder tracksBuilder = newPlaylistBuilder.fromResources(this,
                        R.array.Audio360548_track_files,
                        R.array.Audio360548_track_titles,
                        R.array.Audio360548_track_descriptions,
                        R.array.Audio360548_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                // Modes come from preferences, so the last shuffle and repeat choices carry over
                // to a freshly built playlist.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already loading or expanding, so no second request is made; its
            // broadcast delivers the playlist once onStart has registered the receiver. Without
            // saved state the flags were never restored, so the expandable check is repeated here;
            // with saved state the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio360548_track_types, R.array.Audio360548_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for an expansion under way. showRefreshProgress defers it if
            // the menu is not built yet.
            if (Audio360548_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize advertising
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Apply the initial toolbar color set derived from the toolbar theme
        applyToolbarColors(-1);
    }

    // Applies the icon color set; -1 means the color is taken from the toolbar theme
    private void applyToolbarColors(int actionBarColor) {
        // Cache the icon color
        if (actionBarColor == -1) {
            // -1 is also opaque white (0xFFFFFFFF), so a white actionBarColor is treated as "use
            // the theme". When the theme attribute resolves to 0, mainIconColor keeps its previous
            // value.
            int actionBarThemeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (actionBarThemeResId != 0) {
                mainIconColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getPrimaryColor(this, actionBarThemeResId));
            }
        }
        else {
            mainIconColor = actionBarColor;
        }
        // The secondary color falls back to the main color when the theme gives no resource to
        // tint from.
        secondaryIconColor = mainIconColor;

        // Derive the secondary icon color from the theme tint
        int actionBarThemeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (actionBarThemeResId != 0) {
            secondaryIconColor = ThemeUtils.getMutedColor(
                    ThemeUtils.getPrimaryColor(this, actionBarThemeResId), mainIconColor);
        }

        // Set the button image colors
        ImageView image;
        image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text colors
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mainIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mainIconColor);
        }

        // Set the control color
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle indicator color
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // Both indicators start in the secondary color here. updateShuffleIndicator and
            // updateRepeatIndicator switch them to the main color while their mode is active.
            image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the repeat indicator color
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mainIconColor);
        }
    }

    // Receives a swatch color computed from the toolbar and the action bar icon color
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // Cache the playback controls background color
        if (swatchColor != Color.WHITE) {
            // Color.WHITE equals -1. A white swatch leaves the controls background untouched; any
            // other swatch is cached and applied.
            controlsBackgroundColor = swatchColor;

            // Set the playback controls background
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        // Apply the overall color scheme
        applyToolbarColors(swatchTextColor);
    }

    /**
     * Return the event prefix.
     */
    private static String getEventPrefix() {
        // Example: "Audio".toLowerCase() gives "audio", so the prefix is "audio_event".
        return "Audio".toLowerCase() + "_" + Audio360548.EVENT_PREFIX;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Determine the correct player type to use
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio player service (start it, if needed)
        if (!serviceBound && !serviceBinding) {
            // serviceBinding covers the gap between bindService and onServiceConnected, so a
            // repeated onStart in that gap does not bind a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // PLAYER_TYPE extra travel with the bind intent.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }


        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, so each start and stop cycle
            // registers exactly once.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                    "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        // Freshen the player UI
        refreshPlayerUi();
    }

    /**
     * Reloads or expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand the playlist, if it is expandable
        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED expands again and returns. SAVED reloads the saved file with a one-day
            // maximum age. Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio360548_PlaylistManager.getStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    return;
                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;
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
        // Every pause stores the list position and current track, so refreshPlaylistView can
        // scroll back to them later.
        super.onPause();

        // Save playlist state (position, current track, player state)
        savePlaylistState();

        // Reset flag after all layout configuration changes
        retainingConfiguration = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist manager is not in the midst of saving or expanding
        // an expandable playlist, then save it
        if (playlistExpandable && !Audio360548_PlaylistManager.isSavingOrExpanding(this)) {
            // No save is queued while the manager is saving or expanding. An expansion started by
            // expandPlaylist saves its own result through SAVE_AFTER_EXPANDING.
            savePlaylistToFile();
        }

        // Stop worker threads
        if (cacheStateTask != null) {
            // The task reads this activity's playlist and services from a background thread.
            // Cancelling it ends its loop at the next item.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from player service
        if (serviceBound) {
            // serviceBinding is reset together with serviceBound so the next onStart binds again.
            // audioService itself stays set until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister player service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone service broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Free the player UI's view references
        trackTitleView = null;
        // Both views are looked up again on the next start. Because trackTitleView is null,
        // refreshPlayerUi then rewrites the title from the service.
        seekBar = null;

        // Stop the refresh progress
        hideRefreshProgress();
    }

    /**
     * ON DESTROY: Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Free the track info task
        if (metadataTask != null) {
            // The task's listener refers to this activity, so the task is cancelled and released
            // here.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        if (refreshBlinker != null) refreshBlinker.stop();
        // Free activity resources
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * SAVE INSTANCE STATE: Save instance state before the activity is destroyed.
     *
     * @param outState Bundle that gets the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state for calling up track information
        if (pendingTrack != null) {
            // Save the pending track
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // These keys must match the ones read in onCreate, including "LastBad7Html" exactly as
        // spelled. "GettingTrackInfo" is written only when a fetch is pending, so onCreate reads
        // null when none was.
        outState.putString("LastBad7Html", lastFailedHtml);

        // Is track information being shown?
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save server info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the flag that indicates the refresh item should be added to the toolbar
        // and show progress
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);

        // Save the flag that indicates the refresh item should be added to the toolbar
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the flag that indicates the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the player UI status text
        outState.putString("StatusText", statusText);
    }

    /**
     * RESTORE INSTANCE STATE: Restore instance state after the normal on start.
     *
     * @param savedInstanceState Bundle that has the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Expands the current playlist.
     */
    private void expandPlaylist() {
        // Build the intent to expand and save the playlist in a different thread
        Intent expandPlaylistIntent = new Intent(
                "com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio360548_PlaylistManager.class);

        // Create the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360548/playlist_827791_647284_360548";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The builder gets no tracks here; the manager receives the track resources through the
        // extras below. It is set as the manager's current playlist before startService, so the
        // manager already has it when the EXPAND intent arrives.
        Audio360548_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the extras
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio360548_track_files);
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio360548_track_titles);
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio360548_track_descriptions);
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio360548_track_types);
        // This file name must match the one in loadPlaylist, savePlaylistToFile and the reload
        // intent built for download-and-play.
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360548_playlist.json");
        expandPlaylistIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(expandPlaylistIntent);

        // Show the progress item
        showRefreshProgress();
    }

    /**
     * Updates the player UI for a new playlist, then restores the list view
     * state.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Create the adapter that manages the displayed list of tracks
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once. Later calls only swap its playlist, so the list
                // keeps the same adapter.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio360548));
            }
            else {
                // Set the list view to show the new playlist
                AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Get the previous position
                final String KEY_LIST_INDEX = "listIndex";
                // listIndex is written by savePlaylistState; 0 when nothing has been saved.
                int listIndex = sp.getInt(KEY_LIST_INDEX, 0);

                if (layoutManager != null) {
                    // Move the list to the appropriate position
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Was a track selected to start automatically playing?
            if (playlist != null && audioService != null) {
                // Autoplay happens only when the service is stopped, or paused on a different
                // playlist. Playback under way, or paused within this same playlist, is not
                // replaced.
                if (autoPlayTrackIndex >= 0) {
                    // Is corresponding service player playing the same playlist?
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        // Yes; play it
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // Consumed whether or not playback started, so a later refresh does not replay
                    // it.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Is corresponding service player playing the same playlist?
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        // Start playing the first track in the playlist
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A track in the list was clicked.
     *
     * @param position The position in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playing the track at the given playlist position.
     *
     * @param position The position in the playlist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The playlist's current index moves even when playback cannot start below.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and a service is
        // known.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so refreshPlayerUi looks the view up again and writes the service's title
            // into it.
            trackTitleView = null;
            // audioService can stay set after onServiceDisconnected. The binding is then made
            // again with the play intent, and onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Return the shared preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        // A named private preferences file, separate from
        // getPreferences, which holds the list position and player state. REPEAT_MODE and
        // PLAYLIST_MODE hold enum constant names.
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set and persist the repeat mode.
     *
     * @param repeatMode The new repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set and persist the shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders. Switching to SEQUENTIAL only changes the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist too, unless it is the same playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
                // When the service holds the same Playlist instance, it was already shuffled
                // above; shuffling it again would reorder it twice.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Return the stored repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (sp != null) {
            // The stored string must be a RepeatMode constant name, or valueOf throws
            // IllegalArgumentException. The playlist and service fallbacks apply only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Return the stored shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sp != null) {
            // The stored string must be a ShuffleMode constant name, or valueOf throws
            // IllegalArgumentException. Missing keys give SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Create the track list context menu.
     *
     * @param menu The context menu that is being built.
     * @param position The position in the list.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the current item
            AudioItem audioItem = playlist.getItem(position);

            // Create the menu items
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Items carry the action code as group id and the list position as item id;
                // onContextItemSelected reads both back.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony; performSetRingtone checks
            // this again for ringtones.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The user has clicked an item in the context menu.
     *
     * @param item The menu item that was clicked.
     *
     * @return Returns true if the menu click was handled, otherwise false is
     * returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Fail fast if the click was on the list header. The position will be
        // -1
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Dispatch the group-specific handlers
        int group = item.getGroupId();
        // The group id is the action code and the item id is the list position, both set when the
        // menu was built: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19
        // download and playback actions.
        switch (group) {
            // Codes 1 to 3 double as permission request codes and pendingRequestCode values. They
            // must stay equal to the cases in startRingtoneSetFlow and onRequestPermissionsResult.
            case 1:
                // Ringtone menu
                if (ringtoneMenuEnabled) {
                    // Check for permission to write settings
                    if (canWriteSettings()) {
                        startRingtoneSetFlow(1, position);
                    }
                    else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                // Notification menu
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetFlow(2, position);
                    }
                    else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                // Alarm menu
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetFlow(3, position);
                    }
                    else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                // Share menu
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    // Is there a playlist?
                    if (playlist != null) {
                        // Yes; get the selected item
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackString = describeTrack(audioItem);
                            if (trackString.length() == 0) {
                                trackString = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // Share the track, if one was described
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Show track info menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 starts the fetch for pendingTrack in onPrepareDialog; dialog 2
                        // shows the result.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play menu
                if (playlist != null) {
                    // Get the selected item
                    AudioItem audioItem = playlist.getItem(position);
                    // Streams and items that are not downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create an intent that reloads the playlist and
                        // plays the item when the download is finished
                        int playIntentRequestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Build the intent
                        Intent playActionIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY",
                                null, this, AudioService.class);
                        playActionIntent.putExtra(
                                "com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                        playActionIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playActionIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playActionIntent.putExtra(
                                "com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio360548_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playActionIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
                        }

                        // Prepare the playlist reloading intent
                        Intent reloadIntent =
                                Audio360548_PlaylistManager.createLoadIntent(
                                        this, "Audio360548_playlist.json");
                        playActionIntent.putExtra(
                                "com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        NotificationIds.nextId(),
                                        reloadIntent, 0));

                        // Build the pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playIntentRequestCode, playActionIntent, 0);
                        if (pendingIntent != null) {
                            // Download the file and play it afterwards
                            if (audioCacheService != null) {
                                // With the cache service bound the download starts directly.
                                // Otherwise a DOWNLOAD intent carries the URL, the autoplay flag
                                // and the play PendingIntent to the service.
                                audioCacheService.startDownload(audioItem.url,
                                        false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.brameria.laguendangstaruniapopuler.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra(
                                        "com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.brameria.laguendangstaruniapopuler.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download menu
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
                // Play menu
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Resume menu
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Track pause menu
                if (audioService != null && playlist != null) {
                    // Acts only when the service plays this activity's playlist and the position
                    // is its current track; other positions are ignored.
                    boolean hereAndPlaying = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (hereAndPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop current playing track menu
                if (audioService != null && playlist != null) {
                    boolean hereAndPlaying = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (hereAndPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Clear progress time menu
                boolean invalidateTheList = false;
                if (audioService != null && playlist != null) {
                    // See whether the selected track is the one playing in the service
                    boolean hereAndPlaying = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    // The playing track is rewound and its stored progress reset. For any other
                    // track only the stored progress is reset, which needs the cache service
                    // bound.
                    if (hereAndPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        invalidateTheList = true;
                    }
                    else if (audioCacheService != null) {
                        // Set the selected track progress time to zero
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        invalidateTheList = true;
                    }
                    if (invalidateTheList) {
                        // Force update of the progress bar for this item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the selected track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.brameria.laguendangstaruniapopuler.extra.FROM_URI",
                                    audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called just after a ring tone menu item is selected. If the user
     * previously granted external storage permission, then it calls up the set
     * ring tone service, otherwise it asks for the permission.
     *
     * @param type The menu type: 1 ringtone, 2 notification, 3 alarm.
     * @param position The position of the item to be set.
     */
    private void startRingtoneSetFlow(int type, int position) {
        // Store the pending operation
        pendingRequestCode = type;
        // -1 in both pending fields means nothing is waiting. They stay set across the rationale
        // dialog and the system request, and are cleared by the dialog listeners, the permission
        // result, the write-settings result or the grant path below.
        pendingRequestArg = position;

        // Must have external storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission rationale before requesting permission; on DENY
                // or cancel, clear the pending operation
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed
                                        // and still holds the type stored above, so the result
                                        // maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio360548.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing and do not try to set ringtone
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Do nothing and do not try to set ringtone
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }
            // Request storage permission rather than show rationale
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The type served as the request code, so onRequestPermissionsResult turns 1, 2 and 3
            // back into ringtone, notification and alarm. The pending fields stay set for that
            // callback.
            return;
        }

        // User has granted external storage permission
        switch (type) {
            // Set ringtone
            case 1:
                performSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            // Set notification sound
            case 2:
                performSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            // Set alarm sound
            case 3:
                performSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear the pending operation
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Show permission rationale.
     *
     * @param msgStr To display.
     * @param clickListener to handle click.
     * @param cancelListener to handle cancel.
     */
    private void showPermissionRationale(String msgStr,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msgStr)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handle user action for requesting write permission.
     *
     * @param requestCode of pending operation.
     * @param permissions requested.
     * @param grantResults of user impact.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array comes from a cancelled request and counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending operation
        pendingRequestCode = -1;
        // Cleared after every request code, including codes passed on to super.
        pendingRequestArg = -1;
    }

    /**
     * Stores the pending operation and asks the user to grant the write
     * settings permission in the system settings.
     *
     * @param type The menu type: 1 ringtone, 2 notification, 3 alarm.
     * @param position Position of the selected item in the track list.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        // Store the pending operation
        pendingRequestCode = type;
        pendingRequestArg = position;

        // Show permission rationale before requesting permission; on DENY
        // or cancel, clear the pending operation
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask user to grant permission
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse(
                                        "package:com.brameria.laguendangstaruniapopuler"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing and do not try to set ringtone
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing and do not try to set ringtone
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Return true if the app may change system settings.
     */
    private boolean canWriteSettings() {
        // WRITE_SETTINGS is granted at install time before API 23, and Settings.System.canWrite
        // exists only from API 23, so older releases always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Shows the track information dialog for the loaded metadata.
     *
     * @param track The selected item.
     * @param info The loaded metadata.
     */
    void loadTrackInfo(final AudioItem track, final TrackInfo info) {
        // Task is finished
        metadataTask = null;
        // Cleared first, so a finished task is no longer cancelled by the progress dialog or
        // onDestroy, and onSaveInstanceState stops saving the track as pending.
        pendingTrack = null;

        // Clear the getting info dialog and show track info dialog
        if (handler != null) {
            // This method is the callback of the metadata task listeners. Posting to the handler,
            // created with the activity on the main thread, keeps dialog and field updates on that
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear the getting info dialog
                    removeDialog(3);

                    // Check for track info
                    if (info != null && info != TrackInfo.empty()) {
                        final String EOL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Song" with song title "Live" gives "Song", two line
                            // separators, then "Live". An empty song title leaves just the title.
                            trackInfoTitle = track.title + EOL + EOL
                                    + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current listeners with the limit, peak, maximum and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(
                                        info.online != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline))
                                .append(EOL)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)))
                                .append(EOL)
                                .append(getString(
                                        R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(EOL)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(EOL)
                                .append(getString(
                                        R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)))
                                .toString();
                    }
                    else {
                        // Use existing title and empty shoutcast info
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows. The dialog reads these fields, not the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A newly loaded track starts its info at the top. onSaveInstanceState
                    // overwrites this only while the dialog is showing.
                    trackInfoScrollY = 0;

                    // Set track info flag
                    showingTrackInfo = true;

                    // Call up the track info dialog
                    showDialog(2);

                    isNewMetadataUrl(track.url);
                }
            });
        }
    }

    /**
     * Determine if URL is new.
     *
     * @param url The metadata URL.
     *
     * @return Return true if it is not the last failed URL.
     */
    private boolean isNewMetadataUrl(String url) {
        // A null URL is never new, so a stream without a URL goes straight to empty info.
        // lastFailedHtml is restored from the saved state under "LastBad7Html".
        return (url != null) && !url.equals(lastFailedHtml);
    }

    /**
     * Ends the lookup behind the progress dialog 3, as loadTrackInfo does when a result comes.
     */
    void dismissTrackInfoProgress() {
        metadataTask = null;
        pendingTrack = null;
        removeDialog(3);
    }

    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds its views afresh.
     */
    void resetTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * New info starts scrolled to the top, as in loadTrackInfo.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Handle creating dialogs to be shown.
     *
     * @param id The dialog identifier.
     *
     * @return Returns the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Handle the dialog identifiers
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag keeps the dialog from being filled and
                                        // shown again after the next recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Create the track info getting indeterminate dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the get metadata task
                        if (metadataTask != null) {
                            // A cancel while no task is running does nothing here.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    /**
     * Prepare the dialog to be shown.
     *
     * @param id The dialog identifier.
     * @param dialog The dialog for the identifier.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Handle dialog identifiers
        switch (id) {
            // The dialog is filled only while showingTrackInfo is set. That flag is saved across
            // recreation and cleared by the dialog's button and cancel listeners.
            case 2:
                // Prepare track information dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Set up the title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            // Use available track title
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            // Use no title string
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set up the artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, line and text only when non-empty.
                    // Otherwise all three are GONE, so no empty row remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the shoutcast info
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to saved position after layout is done
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(
                                            R.id.scrollview);
                            // The scroll is posted because scrolling before the view is laid out
                            // has no effect. It only happens when a description exists, since the
                            // scroll view is reached through this branch.
                            if (scrollView != null) {
                                scrollView
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView
                                                        .scrollTo(0,
                                                                trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Prepare the track information getting dialog
                if (pendingTrack != null) {
                    // Managed dialogs are prepared again whenever they are shown, including after
                    // recreation. A pendingTrack restored from the saved state therefore starts a
                    // new fetch here.
                    final AudioItem track = pendingTrack;
                    // Is this a stream?
                    if (track.type.isLiveStream()) {
                        // Yes; do not load if the URL failed previously
                        if (isNewMetadataUrl(track.url)) {
                            // A stream URL equal to lastFailedHtml is not fetched again; the else
                            // branch shows empty info instead.
                            pendingTrack = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo info) {
                                    loadTrackInfo(track, info);
                                }
                            };
                            TrackInfoFetchTask streamTask = new TrackInfoFetchTask(listener);
                            // Kept in metadataTask so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{track.url});
                        }
                        else {
                            // Show no metadata
                            loadTrackInfo(track, TrackInfo.empty());
                        }
                    }
                    else {
                        // No; set up for extracting metadata, if possible
                        pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                loadTrackInfo(track, info);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                // Build filename
                                String filename = track.url;
                                // Assets live under the playlist folder when one is set. Folder
                                // "music" with url "a.mp3" opens "music/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio360548/playlist_827791_647284_360548";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // Load the asset's metadata
                                AssetFileDescriptor afd = getAssets().openFd(
                                        filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // Unable to open the asset; can not get metadata
                                e.printStackTrace();
                                // Cleared before posting, so the fetch counts as finished; the
                                // posted loadTrackInfo call then shows empty info.
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Call up the track info dialog
                                            loadTrackInfo(track, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Not in assets, so read it from the URI
                            MetadataTask fileTask = new MetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{track.url});
                        }
                    }
                }
                else {
                    // Track is missing; clear the getting info dialog
                    if (handler != null) {
                        // There is no track to fetch. The removal is posted so it runs after the
                        // dialog being prepared has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the getting info dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when an intent has returned.
     *
     * @param requestCode The return request code.
     * @param resultCode The result code.
     * @param data Any associated intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Write settings permission result
        if (requestCode == 50) {
            // resultCode is not consulted; the permission is checked again directly.
            if (canWriteSettings()) {
                // Both pending fields must still be set. startRingtoneSetFlow may then ask for
                // storage permission before the sound is set.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    startRingtoneSetFlow(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                // Clear the pending objects
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Return true if telephony is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
        // device without telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set the track as a ring tone.
     *
     * @param position of track in the playlist.
     * @param type The type of sound to work with: RINGTONE, NOTIFICATION, or
     * ALARM sounds.
     */
    private void performSetRingtone(int position, int type) {
        // Check if external storage is present
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Yes; see if a playlist is present
            if (playlist != null) {
                // Yes; get the selected track playlist item
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                // Was the selected track playlist item found?
                if (audioItem != null) {
                    // Streams are refused for every type. For files, only TYPE_RINGTONE also
                    // requires telephony; notification and alarm sounds do not.
                    if (audioItem.type.isLiveStream()) {
                        // Warn that live streams can not be used for ringtones
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Check for telephone hardware, if ringtone
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start service to set the chosen track
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                        else {
                            // Warn that ringtone can not be set on WiFi device
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // No; display the error message
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                // No; display the error message
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage; warn the user
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Look up the name of the ring tone type, given the code.
     *
     * @param type The ring tone type code.
     *
     * @return The name of the ring tone type.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            // Set ringtone
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            // Set notification sound
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            // Set alarm sound
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other
                // code throws, including when it comes from the toasts in performSetRingtone.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns a human-readable string for the track.
     *
     * @param track Track object to get information from.
     *
     * @return Returns a human-readable description of the track.
     */
    private String describeTrack(AudioItem track) {
        String trackString = "";

        if (track != null) {
            String title = track.title, artist = track.artist, album = track.album, year = track.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (title != null && title.length() > 0) {
                // Have track and title
                trackString = title;
                if (hasArtist || hasAlbum || hasYear) {
                    // Have artist, album, or year
                    trackString += " (";
                    if (hasArtist) {
                        // Have artist; possibly album; possibly year
                        trackString += artist;
                        if (hasAlbum) {
                            trackString += ", " + album;
                            if (hasYear) {
                                trackString += ", " + year;
                            }
                        } else if (hasYear) {
                            trackString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Have album without artist; possibly year
                        trackString += album;
                        if (hasYear) {
                            trackString += ", " + year;
                        }
                    } else if (hasYear) {
                        // Have year without album and artist
                        trackString += year;
                    }
                    trackString += ")";
                }
                if (track.hasUrl()) {
                    // Add URL
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += track.url;
                }
            }
            else {
                if (track.url != null && track.url.length() > 0) {
                    // No title, just URL
                    trackString = track.url;
                }
            }
        }

        return getString(R.string.listening_to, trackString);
    }

    /**
     * Receiver class to handle messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this is the right playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are dropped, so this screen reflects only its
                // own playlist.
                return;
            }

            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action)) {
                // The player state has changed
                String stateType = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                // STATE must hold a State name; a missing or unknown value makes valueOf
                // throw.
                switch (AudioService.State.valueOf(stateType)) {
                    case Preparing:
                        // Turn on the now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if (refreshBlinker != null && timeCurrentView != null) {
                            // The blinker may have left the time invisible, so it is stopped and
                            // the view made visible again.
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Initialize the UI components
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Clear the seekbar and the current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        if (refreshBlinker != null && timeCurrentView != null) {
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the current now playing text
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            // The no_track text is kept on stop; any other title is cleared.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Initialize the UI components
                        shouldRefreshPlayerUi();
                        refreshPlayerUi();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if (refreshBlinker != null && timeCurrentView != null) {
                            refreshBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Blink the current time
                        if (refreshBlinker != null) {
                            // While paused, the elapsed time blinks until a later state stops the
                            // blinker.
                            refreshBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Force update of the play progress bar
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is redrawn so the per-row progress follows the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // The player position has changed
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setElapsedTimeText(TimeFormat.format(newPosition));
                }
                else {
                    isProgressUpdatePending();
                }
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text has changed
                shouldShowNowPlaying();
                String text = intent.getStringExtra(
                        "com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    // Clear the text if the player was stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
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
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action)) {
                // The audio player service has encountered an error
                String errorMessage = intent.getStringExtra(
                        "com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver class to handle messages from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver class to handle service class messages from the playlist
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();

            // Was the playlist loaded?
            if ("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Yes; create and show the playlist
                boolean useNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Use the stored playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio360548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes stored in preferences override whatever the loaded file carried,
                    // so a shuffle or repeat change made while the load was running still applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set shuffle and repeat indicators
                    refreshIndicators();

                    // Save any updated playlist information
                    savePlaylistToFile();
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshPlayerUi();
                    refreshPlayerUi();
                    isProgressUpdatePending();

                    // Blink the current time if the loaded playlist is paused in the service
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                    }
                    refreshPlaylistItems();
                }
            }

            // Was the playlist unavailable?
            else if ("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Yes; expand and save the playlist in a different thread
                expandPlaylist();
            }

            // Was the playlist expanded?
            else if ("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Yes; create and show the new playlist
                boolean useNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Use the stored playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio360548_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // useNewPlaylist was computed before this assignment, so it still refers to
                    // the playlist being replaced, as in the PLAYLIST_LOADED branch.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set shuffle and repeat indicators
                    refreshIndicators();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaylistItems();
                }

                // Stop the refresh progress in the toolbar
                hideRefreshProgress();
            }

            // Was the playlist saved?
            else if ("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            }

            // Is the current playlist in error?
            else if ("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name; a missing extra is skipped. Only
                    // ERROR_EXPANDING changes the UI, by stopping the progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Hide the refresh progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver class to handle messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylistItems();
        }
    }

    /**
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it. The activity's
         * fields are read from the background thread without locking.
         */
        Audio360548 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread. The list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked per item, so cancel(true) from onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag whose file is gone, or whose storage is not
                                // mounted, is cleared.
                                if (cacheItem.pinned) {
                                    // Downloaded file is gone
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // State DOWNLOADED without the flag: the flag is set when the
                                    // file exists; otherwise the state goes back to NONE.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Queued items start downloading once the network is
                                    // connected. PLAYING or STREAMING is kept only by the current
                                    // item of the service's playlist; any other item goes to
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves it
                            // unchanged and is not counted as a change.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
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
        protected final void onCancelled() {}
    }

    /**
     * Saves the playlist state.
     */
    private void savePlaylistState() {
        // Get the top visible list item position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), when no row is fully visible, is stored as 0. Example: row 7 fully
            // visible at the top stores 7.
            int listIndex = (position == RecyclerView.NO_POSITION) ? 0 : position;

            // And save it to shared preferences
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    // Save the new list item position
                    final String KEY_LIST_INDEX = "listIndex";
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    // And the current playlist state information
                    if (playlist != null) {
                        final String KEY_PLAYER_STATE = "playerState";
                        // Stored in the activity's own preferences file next to listIndex.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        final String KEY_CURRENT_TRACK = "currentTrack";
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Commit the changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Create the options menu.
     *
     * @param menu The options menu.
     *
     * @return Return true if super functionality is also in effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle share option
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        // Handle refresh action
        if (needRefreshAction) {
            // refreshMenuItem is kept only when the refresh action is wanted. A progress request
            // made before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            // Without the menu item, showRefreshProgress can only record its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Options menu for display. <p/>Initializes the shuffle and
     * repeat mode buttons.
     *
     * @param menu The Options menu.
     *
     * @return Return true for the menu to be displayed; if you return false it
     * will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Handle repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        // Fall through
                    default:
                        // Do nothing; ID already set
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selection of an action bar item.
     *
     * @param item The action bar item.
     *
     * @return Returns true if selection has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String trackString;
        boolean actionHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            case R.id.share:
                // Use the current track, if present
                trackString = "";
                // The service's current track takes precedence over this activity's playlist. A
                // title equal to no_track is left out.
                if (audioService != null && audioService.hasTrack()) {
                    // There is a track; add the description of the current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackString = getString(R.string.listening_to, title);
                    }

                    // Add the URL to shareable string
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.hasUrl()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += selectedItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // There is a current track; report it
                        trackString = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Falls back to the app label, so the shared text is never empty.
                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(shareIntent);
                actionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }
                break;
            case R.id.stop:
                // Stop player service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                actionHandled = true;
                break;
            // The list position and current track are saved before the playlist is expanded again.
            case R.id.refresh:
                // Save the current playlist state values
                savePlaylistState();

                // Expand the playlist
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                actionHandled = true;
                break;
            default:
                break;
        }
        return actionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Return true if service player is playing same playlist as activity player.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Handle clicks on the player controls.
     *
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is this playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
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
                // With the service on this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the list is redrawn; next works
                // the same way.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                switch (getRepeatMode()) {
                    // Pressing cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Receives messages from the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * The audio service has been connected.
         *
         * @param className Service class name.
         * @param binder Handle to the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Make sure this activity's UI is in sync with the service player
            refreshPlayerUi();
            isProgressUpdatePending();

            // Blink the current time while paused
            if (audioService.getState() == AudioService.State.Paused) {
                if (refreshBlinker != null) {
                    refreshBlinker.start();
                }
            }

            // Is there a current playlist?
            if (playlist != null && audioService != null) {
                // Yes; check the retrieved service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's instance is adopted when it matches and has tracks, so the
                    // current index and state come from the service. Otherwise the service
                    // receives this activity's playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service playlist and update the adapter
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // refreshPlaylistItems always returns false, so auto-start is turned off
                        // here.
                        audioService.setAutoPlay(refreshPlaylistItems());
                        refreshPlaylistItems();
                        AudioListAdapter audioListAdapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No; give the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(refreshPlaylistItems());
                }
                refreshPlaylistItems();

                // Was a track selected to start automatically playing?
                if (autoPlayTrackIndex >= 0) {
                    // Unlike refreshPlaylistView, this plays the requested track whatever state
                    // the service is in.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Start playing the first track in the playlist
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Freshen the shuffle and repeat indicators
            refreshIndicators();
        }

        /**
         * Called when the service is disconnected.
         *
         * @param className Service class name.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept after disconnection; playTrackAt rebinds when it finds
            // serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Receives messages from the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * The audio cache service has been connected.
         *
         * @param className Service class name.
         * @param binder Handle to the service.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the audio cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            // Switch to the audio cache file
            audioCacheService.switchFile("audio_cache.dat");

            // Merge the activity's cache information
            audioCacheService.mergeCache("Audio360548_cache.dat");

            refreshPlaylistItems();
        }

        /**
         * Called when the service is disconnected.
         *
         * @param className Service class name.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionHelper = null;
            refreshPlaylistItems();
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the time's space, so the control bar does
                    // not shift while blinking. The flag flips after each tick, so ticks
                    // alternate.
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seekbar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself every 1000 ms only while playing, so the
                        // loop ends on its own at pause or stop.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressUpdatePending();
            }
        }
    };

    // Show the refresh progress, or remember to show it once the menu item exists
    private void showRefreshProgress() {
        // Without the menu item the request is remembered in startProgressPending.
        // onCreateOptionsMenu honours it, and onSaveInstanceState keeps it across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    // Hide the refresh progress
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Updates the view with the current player information.
     */
    private void refreshPlayerUi() {
        // Get the seekbar for the audio service progress
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop clears the reference.
        if (seekBar != null) {
            // The bar follows the service only while it plays this playlist; otherwise it is
            // disabled below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Yes; initialize the seekbar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the track duration
                    seekBar.setMax(audioService.getDuration());

                    // Update the now playing track title
                    if (trackTitleView == null) {
                        // The title is written only when no view reference is cached, that is, on
                        // the first refresh after a start or after playTrackAt.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Restore the progress position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }

                    // Set the total time string
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // No track; clear the seekbar
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // The elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {}
                });

                // Display the appropriate play or pause button
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No player; disable the seekbar
            seekBar.setEnabled(false);
        }
    }

    /**
     * Load the saved playlist through the playlist manager.
     *
     * @param maxAge Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.action.LOAD",
                null, this, Audio360548_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360548_playlist.json");
        // Callers pass 0 or one day here.
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Save the current playlist through the playlist manager.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360548.PlaylistManager.action.SAVE",
                null, this, Audio360548_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360548_playlist.json");
        // The playlist goes to the manager through its static current playlist before the SAVE
        // intent starts; only the file name travels in the intent.
        Audio360548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show either the play or the pause button.
     *
     * @param playing Pass true to show the pause button while this playlist is
     * playing, or false to show the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service's playlist is this one, so another
        // playlist's playback shows Play here. Exactly one of the two buttons is visible.
        boolean useShownState = (playing && isPlayingCurrentPlaylist());

        // Hide the play button while playing
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useShownState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button while playing
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useShownState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update shuffle button indicator image.
     *
     * @param shuffleMode current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and recolors it with the main color.
                // SEQUENTIAL resets the drawable and uses the secondary color.
                case SHUFFLE:
                    // Shuffle on is shown by color
                    shuffleView.setColorFilter(mainIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update repeat button indicator image.
     *
     * @param repeatMode current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(mainIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Present a single toast.
     *
     * @param messageStr to display.
     */
    private void showToast(String messageStr) {
        if (messageStr != null && messageStr.length() > 0) {
            // One Toast is reused, so rapid toggles replace its text instead of queueing messages.
            // A null or empty message shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageStr);
                toast.show();
            }
        }
    }

    /**
     * Set the total time text view.
     *
     * @param text to set.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Set the elapsed time text view.
     *
     * @param text to set.
     */
    private void setElapsedTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Set the track or error status text view.
     *
     * @param text to set.
     */
    private void setTrackTitle(String text) {
        // Save the text
        statusText = text;

        // Set the status text view
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Return true if the cached file at the given path exists.
     */
    private boolean cacheFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty. The stored path is
        // resolved through the cache service before the check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // This compares with the activity's playlist field, not with newPlaylist. When the
                // service already holds that instance, no index is carried over and only the
                // player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service plays an unrelated playlist, the method returns before
                    // setPlaylist. The service keeps its own playlist and newPlaylist's player
                    // state is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used only if its item is the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by URL, and -1 means it was not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside newPlaylist leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so savePlaylistState later stores
                // the service's state rather than a stale one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Freshen the shuffle and repeat indicators.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Fixed hook; always true
    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    // Fixed hook; always false
    private static boolean isProgressUpdatePending() {
        return false;
    }

    // Fixed hook; always true
    private static boolean shouldShowNowPlaying() {
        return true;
    }

    // Fixed hook; always false
    private static boolean refreshPlaylistItems() {
        return false;
    }
}
