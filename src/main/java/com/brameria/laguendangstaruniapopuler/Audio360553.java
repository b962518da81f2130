/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * now-playing title. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the playlist manager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. Service state, position and title changes arrive
 * the same way through AudioServiceReceiver, and they are acted on only while the service holds
 * this screen's playlist. Long-pressing a row offers track info, sharing and setting the track as
 * a ringtone, notification or alarm sound. That last choice passes through a chain of settings and
 * storage permission steps, and two fields carry the pending choice across it. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters, so broadcasts
 * reach this screen only between those two calls.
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
 * Acts as its own click listener for the control buttons, its own row-click listener and its own
 * context-menu builder for the list adapter. onClick, onItemClick and onCreateTrackContextMenu are
 * therefore the entry points for every user action on the list and the controls.
 */
public class Audio360553 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator
{
    
    /**
     * Managed dialog ids. Dialog 2 displays the trackInfo* fields, while dialog 3 is an
     * indeterminate progress dialog, and preparing dialog 3 is what starts the fetch that later
     * fills those fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Context menu group ids. onContextItemSelected switches on the group to pick the action, and
     * reads the menu item id as the playlist index of the row that was long-pressed.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_LOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_TRACK_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_SEEK_TO_BEGIN_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;
    
    // Permission request codes, one per kind of sound
    private static final int RINGTONE = 1;
    /**
     * These codes are not RingtoneManager.TYPE_* values. requestStoragePermission and
     * onRequestPermissionsResult each map a code to its RingtoneManager type before calling
     * setAudioAsRingtone, and the same code serves as the request code given to the system
     * permission request.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * re-checks whether writing settings is now allowed.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;
    
    private static boolean
            enabled = true;
    /**
     * A single helper shared by every instance of this activity, which isParentReachable queries.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * The toolbar swatch colour, stored by onToolbarSwatchReady when a swatch exists and painted
     * onto the music controls background.
     */
    private int
            toolbarColor;
    /**
     * -1 means not yet resolved, and onCreate then fills it with the accent colour. It is passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int
            themeColor = -1;
    /**
     * These two fields carry the chosen sound type (1 to 3) and the track index across the
     * rationale dialog, the system permission prompt and the write-settings screen. -1 in both
     * means nothing is pending, and each outcome, whether grant, denial or cancel, resets them to
     * -1.
     */
    private int
            permissionRequestCode = -1,
            permissionItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType
            playerMode = PlayerType.STREAM;
    protected RecyclerView
            recyclerView;
    protected LinearLayoutManager
            layoutManager;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and it stays null when
     * that method removes the item because no refresh action is needed.
     */
    private MenuItem
            refreshMenuItem;
    /**
     * startProgressWhenReady records a request to show refresh progress made before the menu
     * existed, and onCreateOptionsMenu replays it. When pendingFirstTrackPlay is true,
     * refreshAdapter or onServiceConnected plays track 0. retainingConfig is set while a
     * configuration change retains state and is cleared in onPause. needRefreshAction decides
     * whether the refresh item stays in the menu.
     */
    private boolean
            startProgressWhenReady,
            pendingFirstTrackPlay,
            retainingConfig,
            needRefreshAction;
    /**
     * True while dialog 2 should be on screen. It is saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean
            showingTrackInfo;
    /**
     * The playlist this screen lists. It is replaced by the manager's playlist on LOADED or
     * EXPANDED broadcasts, and by the service's own instance in onServiceConnected when the two
     * are the same playlist.
     */
    private Playlist
            playlist;
    private LocalBroadcastManager
            localBroadcastManager;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String
            statusText;
    /**
     * These receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver
            audioServiceReceiver;
    private SetRingtoneReceiver
            setRingtoneReceiver;
    private PlaylistManagerReceiver
            playlistManagerReceiver;
    private BackgroundTask
            metadataFetcher;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy. It is not
     * cleared on unbind, so most callers test it for null or test isServicePlayingPlaylist before
     * use.
     */
    private AudioService
            audioService;
    /**
     * serviceBinding is set before bindService and blocks a second bind while the first is still
     * pending. serviceBound is set once onServiceConnected runs. onStop clears both after
     * unbinding.
     */
    private boolean
            serviceBound,
            serviceBinding;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the text shown
     * instead of queueing a new toast each time.
     */
    private Toast
            toast;
    /**
     * The default is a translucent white. primaryTint colours active controls and text, and
     * secondaryTint colours shuffle and repeat while they are off. Both are recomputed by
     * applyThemeColors.
     */
    private int
            primaryTint = 0xdfffffff,
            secondaryTint = 0xdfffffff;
    /**
     * All are true here. They gate the ringtone, notification, alarm and share entries of the row
     * context menu and the share option in the toolbar menu.
     */
    private boolean
            ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareContextEnabled = true,
            shareOptionEnabled = true;
    /**
     * Keys in this activity's private preferences. savePlaybackState writes all three, and
     * refreshAdapter reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Set by audioCacheConnection. While audioCacheService is null, download and delete fall back
     * to starting AudioCacheService with an intent, and cancel or seek-to-begin on an uncached
     * track do nothing.
     */
    private boolean
            cacheServiceBound;
    private AudioCacheService
            audioCacheService;
    /**
     * The phase of the paused-time blink, flipped on each tick of blinker.
     */
    private boolean
            blinkVisible;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread here. Results from the fetch tasks are posted through it so that dialogs
     * change on that thread.
     */
    private final Handler
            uiHandler = new Handler();
    private int
            displayRotation = -1;
    /**
     * The row index from the "AutoPlayTrack" intent extra, where -1 means none. It is consumed
     * once, by refreshAdapter or by onServiceConnected, whichever gets both a playlist and a
     * service first.
     */
    private int
            autoPlayTrackIndex = -1;
    
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Asks the shared helper, passing the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return Audio360553.sharedHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio360553_activity_title);
    }
    
    /**
     * These constant answers configure the base activity: no custom window colour, a list screen
     * rather than a detail screen, and a toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio360553_activity_title);
        // The controls bar is inflated from a stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout instead of taking the stub's id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub, so the screen still shows without a
            // controls bar.
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached. Each one routes to onClick, which
        // dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // There is no null check here, so audio_main must contain R.id.recycler. Fixed size lets
        // the list skip relayout when only the content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme colour is resolved only once, so an earlier value other than -1 is kept.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }
        // Becomes true when a track-info fetch was in flight at save time. loadPlaylist then gets
        // a max age of 0 instead of a day.
        boolean hasTrackInfo = false;
        // The keys match onSaveInstanceState one for one. Absent keys read as null, false or 0, so
        // a bundle saved without dialog 2 showing restores trackInfoScrollY as 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title again at once, before the service reconnects and
            // updatePlaybackUi runs.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrackPlay = false;
        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from the manager, while any other playlist is built directly from the four
        // resource arrays and shown straight away.
        if (!Audio360553_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360553_track_types, R.array.Audio360553_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is used when a track-info dialog was showing or pending, and
                // ONE_DAY_MILLISECS (86,400,000) otherwise. It is sent to the manager as
                // MAX_AGE_MILLISECS, and the answer arrives as a LOADED or NOT_LOADED broadcast.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : ONE_DAY_MILLISECS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same folder as in expandPlaylist; keep the two equal.
                builder.folder = "Audio360553/playlist_827791_647284_360553";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio360553_track_files, R.array.Audio360553_track_titles, R.array.Audio360553_track_descriptions, R.array.Audio360553_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the id, the same id expandPlaylist gives, so a playlist built
                // here and one expanded by the manager carry the same id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, a recreated activity keeps the flags restored from the
            // bundle. Only a fresh start works out expandability again. The refresh progress shows
            // only while an expand is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360553_track_types, R.array.Audio360553_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio360553_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream, whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * A color of -1 means the tints come from the toolbar theme: primaryTint is the contrast
     * colour of the theme's primary colour. Any other value is used as primaryTint directly. When
     * the theme attribute is missing and color is -1, primaryTint keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResourceId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                int toolbarColor = ThemeUtils.getPrimaryColor(this, themeResourceId);
                primaryTint = ThemeUtils.getContrastColor(toolbarColor);
            }
        }
        else
        {
            primaryTint = color;
        }
        // secondaryTint starts out equal to primaryTint, so it has a value even without a toolbar
        // theme. It is then replaced by a muted mix of the toolbar colour and primaryTint.
        secondaryTint = primaryTint;
        int themeResourceId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, themeResourceId);
            secondaryTint = ThemeUtils.getMutedColor(toolbarColor, primaryTint);
        }
        // Play, pause, previous, next and the two time labels and title take primaryTint. Shuffle
        // and repeat take secondaryTint, and updateShuffleIcon and updateRepeatIcon change that
        // tint later as the modes change.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryTint);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor)
    {
        // -1 means no swatch, and the controls' background is left as it is. The text colour is
        // passed on, and -1 there falls back to the theme-derived tint.
        if (swatch != -1)
        {
            // Stored so the controls bar keeps the toolbar colour, painted onto the inflated
            // controls layout.
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }
    
    /**
     * Overrides without calling super, so any base-class handling of the leave hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    private static String buildEventKey()
    {
        // Returns "audio_event": the word "Audio" lowercased plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start, so a change made on another screen applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService, so a second onStart, or playTrackAt, does
            // not bind again before onServiceConnected runs. BIND_AUTO_CREATE creates the service
            // when it is not running.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // These are the five service broadcasts. AudioServiceReceiver acts on them only while
            // the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Broadcasts from SetRingtoneService about a sound that has been set, or about a
            // failure.
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Results from the playlist manager for load, save and expand, plus its error
            // broadcast that carries a status.
            IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, this only disables the seek bar. onServiceConnected calls
        // it again once the service is known.
        updatePlaybackUi();
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, coming back to the screen re-syncs with the manager: an
        // EXPANDED status starts a new expand, and a SAVED status reloads with a one-day max age.
        // Any other status leaves things as they are.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio360553_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current index, so refreshAdapter can scroll
        // back to them later.
        savePlaybackState();
        retainingConfig = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the expandable playlist unless the manager is still saving or expanding, so a save
        // does not overlap one that is already running.
        if (playlistExpandable)
        {
            if (!Audio360553_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again. audioService itself keeps
        // its reference until onDestroy.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the cached title view and seek bar dropped, the next updatePlaybackUi looks up both
        // again and fills the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears a pending show request.
        hideRefreshAction();
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops a running metadata fetch so its listener does not post a dialog to a destroyed
        // activity, then stops the blink timer and drops the service reference.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is stored, and onCreate and onPrepareDialog use it
        // to start the fetch again after recreation.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is up and its view exists. Otherwise
        // no scroll key is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only the base restore runs here. This screen's own fields are read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The playlist set here
     * only carries folder, source, modes and class name (as its id) over to the manager, which
     * saves the result afterwards. The refresh action shows progress until PLAYLIST_EXPANDED or
     * an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360553_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360553/playlist_827791_647284_360553";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio360553_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360553_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360553_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360553_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360553_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent in the
        // load-and-play action, so all of them refer to one saved playlist.
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360553_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    private void refreshAdapter()
    {
        // Nothing can be shown before the list view exists. The adapter is created on the first
        // call, and later calls only swap its playlist.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360553));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
            // when nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play is attempted only when both the playlist and the service exist. Otherwise
        // onServiceConnected performs it once the service binds.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist is left alone, and
                // its paused session is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed even when the check above declines to play, so a later
                // refresh does not try it again.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending first-track play, the method returns here and leaves
                // pendingFirstTrackPlay unchanged.
                if (!pendingFirstTrackPlay)
                {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
                {
                    playTrackAt(0);
                }
            }
            pendingFirstTrackPlay = false;
        }
    }
    
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        buildEventKey();
        getActivityTitleForAnalytics();
    }
    
    private void playTrackAt(int position)
    {
        // The local playlist's selection moves first, so the list highlights the row even if the
        // service is not available yet.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The track is looked up through the adapter, and recyclerView is not null-checked here.
        // Without a track or a service, nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null)
        {
            // Gives the service this playlist and starts it at the chosen index with auto-play
            // off. The play intent carries the position as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // title. When the service is not bound yet, the bind itself leads to
            // onServiceConnected, which refreshes the controls.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    
    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, not this activity's private one. Repeat and shuffle modes
        // stored here are read by getRepeatMode and getShuffleMode, while scroll and track state
        // go to getPreferences.
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The mode is applied to the service, the local playlist, the icon and the stored preference,
     * in that order. commit writes synchronously. A null or empty message shows no toast, which is
     * what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Shuffling the local playlist and the service's playlist are kept apart. When the service
        // holds this same object, it already has the new order after the first shuffle,
        // hasSameOrder is true, and it is not shuffled a second time.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local playlist, the service's playlist is shuffled unconditionally.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        // Playlist.RepeatMode.valueOf throws IllegalArgumentException when the stored name matches
        // no constant. The fallback to the playlist or service mode applies only when the
        // preferences object is null.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        // Works the same way as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode playlistMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (playlistMode == null)
        {
            playlistMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return playlistMode;
    }
    
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, the method gets RecyclerView.NO_POSITION (-1) and
            // stores 0 instead. Nothing is saved before the layout manager exists.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
            {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, i);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored only when a playlist
                        // exists. LIST_INDEX is written in any case.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed from the menu otherwise.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist may need refreshing. A progress request
        // made before this point (startProgressWhenReady) is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF, and any mode without its own case, checks the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean processed = false;
        switch (menuItem.getItemId())
        {
            // The repeat options act only when a playlist exists. Otherwise processed stays false
            // and the item goes on to the base class.
            case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
            case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
            case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
            // The shuffle options leave processed false, so the base class handler also receives
            // the item after the mode changes.
            case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            // Share text is chosen in this order. First comes the service's now-playing text,
            // unless it is the no-track placeholder, followed by the item's url. Next comes the
            // local current item through buildShareText. Last comes "listening to" plus the app
            // name.
            case R.id.share:
            {
                CharSequence text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    CharSequence trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl())
                    {
                        // A space is inserted only when title text already exists, so a bare url
                        // is not preceded by a space.
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildShareText(item);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so the list can return to the same row when
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                processed = true;
            }
            break;
            case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            // Stop counts as handled even when the service is not bound, so the base class does
            // not see it.
            processed = true;
            break;
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }
    
    private boolean isServicePlayingPlaylist()
    {
        // Returns false when either side is missing. Otherwise it compares the playlists with
        // isSameAs, not by reference.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int contentIndex)
    {
        if (playlist == null)
        {
            return;
        }
        // An out-of-range index adds nothing at all, so the menu stays empty.
        if (!playlist.isValidIndex(contentIndex))
        {
            return;
        }
        AudioItem item = playlist.getItem(contentIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Every entry uses the row index as its item id, which is how onContextItemSelected
            // recovers the index.
            menu.add(MENU_TRACK_INFO_GROUP, contentIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, as decided by isPhone.
        if (ringtoneMenuEnabled && isPhone())
        {
            menu.add(MENU_RINGTONE_GROUP, contentIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(MENU_NOTIFICATION_GROUP, contentIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(MENU_ALARM_GROUP, contentIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled)
        {
            menu.add(MENU_SHARE_GROUP, contentIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int i = menuItem.getItemId();
        // -1 is never a track index from onCreateTrackContextMenu, so such items go to super.
        if (i != -1)
        {
            // The sound entries first need permission to write system settings. With it they go on
            // to the storage permission check. Without it they show the settings dialog, and
            // onActivityResult resumes the chain.
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case MENU_NOTIFICATION_GROUP:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(NOTIFICATION_SOUND, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, i);
                    }
                }
                break;
                case MENU_ALARM_GROUP:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(ALARM_SOUND, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND, i);
                    }
                }
                break;
                case MENU_RINGTONE_GROUP:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE, i);
                    }
                }
                break;
                case MENU_TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog, whose onPrepareDialog
                        // starts the actual fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
                case MENU_SHARE_GROUP:
                if (shareContextEnabled)
                {
                    Intent actionIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            CharSequence text = buildShareText(item);
                            // Falls back to "listening to" plus the app name when the share text
                            // comes out empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null)
                    {
                        startActivity(actionIntent);
                    }
                }
                break;
                case MENU_DOWNLOAD_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(i);
                    // Only items that can be downloaded and are not live streams are downloaded. A
                    // bound cache service is called directly; otherwise an intent starts
                    // AudioCacheService with AUTOPLAY false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
                case MENU_CANCEL_DOWNLOAD_GROUP:
                // Cancel needs the bound cache service. Unlike download and delete, there is no
                // intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
                case MENU_DELETE_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
                case MENU_LOAD_AND_PLAY_GROUP:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(i);
                    // Builds a PendingIntent that plays this track from this playlist through
                    // AudioService, then passes it to the cache service along with the download
                    // and AUTOPLAY set to true.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIds, so
                        // the play intent and the nested load intent are distinct PendingIntents
                        // and do not replace one another.
                        int notificationId = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360553_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
                        }
                        // The nested load intent names the shared playlist file, so the player
                        // receives the means to reload the playlist by itself.
                        Intent loadIntent = Audio360553_PlaylistManager.createLoadIntent(this, "Audio360553_playlist.json");
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case MENU_PLAY_TRACK_GROUP:
                {
                    playTrackAt(i);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case MENU_PLAY_GROUP:
                {
                    playTrackAt(i);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case MENU_PAUSE_GROUP:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // Pause acts only when the service holds this playlist and the
                            // long-pressed row is its current track. Pausing any other row does
                            // nothing.
                            boolean playingThisTrack = playlist.isCurrentIndex(i);
                            if (playingThisTrack)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
                case MENU_STOP_GROUP:
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // Stop uses the same rule as pause: same playlist and current row
                            // only.
                            boolean playingThisTrack = playlist.isCurrentIndex(i);
                            if (playingThisTrack)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
                case MENU_SEEK_TO_BEGIN_GROUP:
                if (audioService != null)
                {
                    boolean handled = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // For the track currently playing, seeking to the start also resets its
                        // cached progress. For any other track, only the cached progress is reset,
                        // and only when the cache service is bound. The list is redrawn only when
                        // something changed.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(i))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(i), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(i), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        // Reached for every handled group, so the selection counts as consumed even when its
        // guards let nothing happen.
        return true;
    }
    
    private void requestStoragePermission(int ringtoneType, int itemIndex)
    {
        // Stored before any prompt, because the dialog listener, onRequestPermissionsResult and
        // onActivityResult all read these fields to finish the action.
        permissionRequestCode = ringtoneType;
        permissionItemIndex = itemIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a dialog explains the request first, and only its
            // OK button asks the system. Cancel and back both clear the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int result)
                    {
                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field as the request code. At this point it still
                            // equals ringtoneType, so onRequestPermissionsResult sees the same
                            // code.
                            ActivityCompat.requestPermissions(Audio360553.this, new String[]
                                    {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionRequestCode);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                            default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            }
            else
            {
                // The system prompt answers in onRequestPermissionsResult, with ringtoneType as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, ringtoneType);
            }
        }
        else
        {
            // With the permission already held, the sound is set at once. The request code is
            // mapped to its RingtoneManager type, and an unknown code does nothing.
            switch (ringtoneType)
            {
                case RINGTONE:
                setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                case NOTIFICATION_SOUND:
                setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case ALARM_SOUND:
                setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button constant it
        // receives. Dismissing with back or by touching outside goes to the cancel listener
        // instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
            {
                // An empty grantResults array, which is what an interrupted request gives, counts
                // as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending fields are cleared after every result, including codes this screen did not
        // send.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
    
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int result)
            {
                switch (result)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen where the user can allow this package to write
                        // settings. Its result returns to onActivityResult under
                        // WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                    break;
                    default:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }
    
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android 6.0 (M) there is no per-app switch for writing settings, so the answer is
        // true and the settings dialog is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    void fetchTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        // The pending task and item are cleared right away, so a cancel or onDestroy arriving
        // later does not cancel a finished task. All dialog work is posted to the main thread.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        // With info present, the title gets the song title after a blank line. For
                        // example, "Morning Show" with song title "Tune" shows "Morning Show",
                        // then an empty line, then "Tune".
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + sep + sep + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line each: online or offline (an online of 0 is offline),
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                sep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                sep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                sep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        // Without info, only the item's own title and description show, and the
                        // listener section is hidden because its text is empty.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Clears the previous track's info, so no earlier value stays in dialog 2.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }
    
    /**
     * New info opens scrolled to the top, as in fetchTrackInfo.
     */
    void publishTrackInfo()
    {
        trackInfoScrollY = 0;
    }
    
    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds it afresh.
     */
    void removeNotification()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }
    
    private boolean isNewTrackInfo(String htmlContent)
    {
        // True for any non-null url that differs from lastMetadataHtml. While lastMetadataHtml is
        // null, every non-null url counts as new.
        return htmlContent != null && !htmlContent.equals(lastMetadataHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int result)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not bring the dialog back.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. When no task is running, cancelling
                        // only dismisses the dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Runs on every show of dialog 2, including the automatic re-show after
                // recreation. That is why the fields come from the bundle in onCreate.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the no-title placeholder instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            String noTitle = getString(R.string.track_has_no_title);
                            textView.setText(noTitle);
                        }
                    }
                    // Each section's heading, divider line and text are shown or hidden together,
                    // depending on whether its string is non-empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                            
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                            
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                            
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                            
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a post, after the new text has
                            // been laid out, because scrolling before layout has no content height
                            // to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                            
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                            
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                            
                        }
                    }
                }
            }
            break;
            case DIALOG_GET_TRACK_INFO:
            {
                // Preparing dialog 3 starts the fetch for pendingItem. Since this also runs when
                // the dialog is re-shown after recreation, an interrupted fetch starts again.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // For live streams, stream info is fetched only when the url is new. Otherwise
                    // the item's own title and description are shown at once through an empty
                    // TrackInfo.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewTrackInfo(audioItem.url))
                        {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo trackInfo)
                                {
                                    fetchTrackInfo(audioItem, trackInfo);
                                }
                            };
                            TrackInfoFetchTask metadataTask = new TrackInfoFetchTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            fetchTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo)
                            {
                                fetchTrackInfo(audioItem, trackInfo);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try
                            {
                                String pathStr = audioItem.url;
                                // Asset paths are relative to the playlist folder. When no
                                // playlist exists yet, the folder used in onCreate and
                                // expandPlaylist applies. An empty folder leaves the path as it
                                // is.
                                String assetFolder = playlist != null ? playlist.folder : "Audio360553/playlist_827791_647284_360553";
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    pathStr = assetFolder + "/" + pathStr;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(pathStr);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            fetchTrackInfo(audioItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are neither assets nor live streams are read by
                            // MetadataTask from their url.
                            MetadataTask fileTask = new MetadataTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }
    
    /**
     * Compared by isNewTrackInfo against a live stream's url. volatile makes a write from any
     * thread visible to the others.
     */
    volatile String lastMetadataHtml;
    
    /**
     * The item whose info dialog 3 is fetching. It is parcelled into the bundle so a fetch can
     * resume after recreation.
     */
    AudioItem pendingItem;
    
    private View trackInfoView = null;
    
    /**
     * The contents of dialog 2 sections, saved and restored across recreation. An empty or null
     * string hides its section.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    int trackInfoScrollY;
    
    /**
     * Whether the playlist goes through the manager for loading, expanding and saving. It is
     * decided by Playlist.isExpandable from the track types and files.
     */
    private boolean playlistExpandable;
    
    /**
     * The running fetch. It is cancelled by cancelling dialog 3 and by onDestroy, and cleared when
     * its result arrives.
     */
    TrackInfoTask pendingTask;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; only a fresh check counts. When writing is now allowed and a
        // choice is pending, the chain continues with the storage permission. Otherwise the
        // pending choice is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, for example a device
        // without a phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setAudioAsRingtone(int index, int ringtoneType)
    {
        // Setting a sound needs mounted external storage, a valid index into an existing playlist,
        // and a track that is not a live stream. Each failure shows its own toast.
        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaAvailable)
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                // An index of -1, which is what onRequestPermissionsResult passes if the pending
                // state was already reset, fails this check and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    boolean networkStream = audioItem.type.isLiveStream();
                    if (!networkStream)
                    {
                        boolean havePhone = isPhone();
                        // Notification and alarm sounds work on any device. A ringtone is refused
                        // on devices without a phone radio.
                        if (havePhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The copy and the settings change happen in SetRingtoneService, which
                            // reports back through SetRingtoneReceiver. The folder lets it locate
                            // asset tracks.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
            default:
            // Only the three RingtoneManager types reach here from setAudioAsRingtone. Any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    // Builds "title (artist, album, year)" plus the link for web items, wrapped in the "listening to" text
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song" with no artist, album "Hits" and year "1999" becomes
                // "Song (Hits, 1999)". With no artist, album or year, the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // When the item has a url, it follows the title after one space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                // Without a title, the url alone is used. With neither, an empty string is placed
                // into the "listening to" text.
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the service this playlist and starts at its current index, or at 0 when
            // no playlist exists. The button does nothing until the service is bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next are sent to the service only while it plays this playlist.
            // Otherwise only the local selection moves and the list is redrawn, with no playback
            // started.
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // showing a toast at each step.
            switch (getRepeatMode())
            {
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
    
    private AudioServiceConnection audioConnection = new AudioServiceConnection();
    
    private class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service. The seek bar and buttons are refreshed
            // as soon as the reference is available.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            
            // A service already paused when the screen binds starts the blinking time at once.
            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
                
            }
            if (playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0)
                {
                    // When the service holds the same playlist, this screen adopts the service's
                    // instance, so both share one object and one current index.
                    if (playlist.isSameAs(pl))
                    {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adap = (AudioListAdapter) recyclerView.getAdapter();
                        if (adap != null)
                        {
                            adap.setPlaylist(pl);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play request from the intent takes priority over the pending first-track
                // play, and both are consumed here.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingFirstTrackPlay = false;
                }
                else if (pendingFirstTrackPlay)
                {
                    playTrackAt(0);
                    pendingFirstTrackPlay = false;
                }
            }

            updateModeIcons();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared. audioService keeps its stale reference until
            // onDestroy.
            serviceBound = false;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent eventIntent)
        {
            String action = eventIntent.getAction();
            
            // Every broadcast is ignored while the service holds a different playlist, so another
            // screen's playback does not change these controls.
            if (!isServicePlayingPlaylist())
            {
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = eventIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                eventIntent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no State constant.
                AudioService.State serviceState = AudioService.State.valueOf(stateName);
                switch (serviceState)
                {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                            
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    case Stopped:
                    {
                        // Stopped resets progress and clears the title, unless the no-track
                        // placeholder is what is showing.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                    break;
                }
                // After any state change the list is redrawn, so row indicators follow the service
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action))
            {
                
                if (seekBar != null)
                {
                    // The position extra defaults to 0. It is shown only while the seek bar view
                    // is known.
                    int pos = eventIntent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = eventIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track placeholder. A title arriving while the
                // service is stopped and another title is showing is replaced by an empty string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action))
            {
                String text = eventIntent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public static final String RINGTONE_SET = "com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET";
        public static final String ERROR = "com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR";
        
        @Override
        public void onReceive(Context context, Intent eventIntent)
        {
            final String action = eventIntent.getAction();
            // Both ringtone results are accepted and nothing further is done with either.
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, because it compares the service's
                // playlist with the old one. A service without a playlist also counts as playing
                // this one.
                boolean servicePlaysThisPlaylist = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio360553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded playlist takes the stored repeat and shuffle modes instead of
                    // whatever it was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved straight back, so the manager's file reflects
                    // the modes just applied.
                    savePlaylist();
                    if (servicePlaysThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isServicePlayingPlaylist())
                        {
                            if (audioService.getState() == AudioService.State.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // EXPANDED follows the same steps as LOADED but does not save, because
                // expandPlaylist asks the manager to save after expanding. It also collapses the
                // refresh progress.
                boolean servicePlaysThisPlaylist = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio360553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (servicePlaysThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on a status name that matches no constant. Only an expand
                    // error needs handling here: it stops the refresh progress, which otherwise
                    // stays expanded.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                        case ERROR_SAVING:
                        break;
                        case ERROR_LOADING:
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // After binding, the cache service switches to the shared cache file first and then
            // merges this screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360553_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Only the flags are cleared here. audioCacheService keeps its reference.
            metadataFetcher = null;
        }
    };
    
    /**
     * Cancelled and cleared in onStop, so no reconciliation keeps running while the screen is
     * stopped.
     */
    private PlaylistCacheTask cacheTask;
    
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio360553 activity;
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Reconciles each tracked cache record with the files on disk and with the service's
            // playback. Every loop stops early once the task is cancelled.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Both uses of currentTrackItem are gated by servicePlayingPlaylist. The
                    // empty item only fills the variable when the service is on another playlist.
                    boolean servicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.url;
                        boolean currentTrackItem = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned record whose file is gone, or whose cache is disabled, is
                            // unpinned. A downloaded record is pinned when its file exists, and
                            // otherwise reset to NONE.
                            if (cacheItem.pinned)
                            {
                                boolean cached = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                if (!cached)
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean cached = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                if (cached)
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // With automatic downloads on, queued downloadable tracks that are not
                            // live streams are started.
                            if (downloadEnabled && cacheState == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                            {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the service's current track on this playlist.
                                if (!servicePlayingPlaylist || !currentTrackItem)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. This runs whether or not the uri
                        // was already tracked.
                        if (servicePlayingPlaylist && currentTrackItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded records are reconciled;
                    // play states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                boolean cached = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                if (!cached)
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean cached = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                if (cached)
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled()
        {
        }
    }
    
    private boolean isCachedFilePresent(String fileName)
    {
        // Returns false for an unbound cache service or a null or empty file name. Otherwise the
        // name is resolved through the cache service's path before checking the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }
    
    /**
     * These views are looked up lazily and cached. onStop sets the title view and seek bar back to
     * null, so they are looked up again after a restart.
     */
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private TextView trackTitleView;
    
    private TextView currentTimeView;
    
    private SeekBar seekBar;
    
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                // A position of -1 is passed to the seek bar, which ProgressBar clamps to 0, and
                // the time shows "0:00".
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // The updater reposts itself every second only while the service plays, so it
                // stops after the next tick once playback pauses or stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    private TextView totalTimeView;
    
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // The seek bar is disabled, and the rest of the refresh skipped, until the service holds
        // this playlist.
        if (audioService == null || !isServicePlayingPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The seek bar's maximum is the service's duration, in the same units as getPosition,
            // so progress and position match one to one.
            seekBar.setMax(audioService.getDuration());

            // The title is filled from the service only when the cached title view is null, that
            // is after onStop or playTrackAt.
            if (trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            
            int pos = audioService.getPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
                
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int len = audioService.getDuration();
            if (len != -1)
            {
                setTotalTime(TimeFormat.format(len));
            }
            else
            {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying())
            {
                
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only user drags seek, and only while the service holds this playlist. The time label
            // follows the thumb in either case.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                if (!fromUser)
                {
                    return;
                }
                if (audioService == null)
                {
                    return;
                }
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
                
            }
            
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Reached only when the service is non-null, because of the early return above.
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000. The L suffix makes this a long, so putExtra stores
     * MAX_AGE_MILLISECS as a long extra.
     */
    private static final long ONE_DAY_MILLISECS = 1 * 24 * 60 * 60 * 1000L;
    
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asynchronous. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.action.LOAD", null, this, Audio360553_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360553_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360553.PlaylistManager.action.SAVE", null, this, Audio360553_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360553_playlist.json");
        // The playlist is handed over through the manager's static setter, and that call is made
        // before the service is started.
        Audio360553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows pause only while playing this playlist, and play otherwise, so exactly one of the
        // two is visible once both views exist.
        boolean playing = isPlaying && isServicePlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon;
        shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                // SHUFFLE keeps the current drawable and only tints it with primaryTint. The other
                // modes restore the default drawable with the muted tint.
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon;
        repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    // The second setColorFilter replaces the first one, so primaryTint is what
                    // shows.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK:
                {
                    // ONE_TRACK swaps in the repeat-one drawable. OFF, and any other mode, use the
                    // plain drawable with the muted tint.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void showRefreshAction()
    {
        // When the menu item exists, its action view expands to show progress. Otherwise the
        // request is recorded for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            
        }
        // Clears any pending request as well, so a later onCreateOptionsMenu does not show
        // progress again.
        startProgressWhenReady = false;
    }
    
    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                // Created once with empty text. Later calls change the text and show it again, so
                // a quick series of taps shows only the latest message.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is stored before the view lookup, so the text is saved even while no title
        // view exists.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    private void stopBlinking()
    {
        // Making the time visible again keeps a blink that stopped mid-cycle from leaving it
        // hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetProgress()
    {
        if (seekBar == null)
        {
            // Looks up the seek bar when onStop or a failed lookup left the field null.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    
    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service. With a service that has no playlist, the new playlist is
        // handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.validate();
                // At both call sites the field already holds newPlaylist, so this compares the
                // service's list with the new one. A different playlist (isSameAs false) is left
                // with the service and the method returns.
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise that item is searched for in the new list, first as an item and
                    // then by url, and -1 means not found.
                    int oldPos = oldPlaylist.getCurrentIndex();
                    if (oldPos == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPos), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            oldPos = newPlaylist.indexOf(currentItem);
                            if (oldPos == -1)
                            {
                                oldPos = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            oldPos = -1;
                        }
                    }
                    // For example, if old index 3 no longer matches the playing item and that item
                    // sits at 5 in the new list, the new list's current index becomes 5. An index
                    // that is not found leaves the selection unchanged.
                    if (newPlaylist.isValidIndex(oldPos))
                    {
                        newPlaylist.setCurrentIndex(oldPos);
                    }
                }
                // The new playlist records the service's state, so savePlaybackState stores a
                // state that matches playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over resets startIndex to 0, as do the other places that give the
            // service a playlist.
            audioService.startIndex = 0;
        }
    }
    
    private void updateModeIcons()
    {
        // Both icons are drawn from the stored preferences, not from the playlist object.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
}
