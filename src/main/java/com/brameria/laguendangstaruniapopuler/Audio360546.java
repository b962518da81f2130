/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. The list is built straight from resource arrays or, when those arrays mark the
 * playlist as expandable, comes from a playlist manager service that loads, expands and saves a
 * JSON file and answers with local broadcasts. The playlist field is shared state: it can be
 * swapped for the service's own copy on connect or for the manager's result, and the adapter and
 * service are then pointed at that same object. onStart binds the service and registers three
 * receivers; onStop may save the playlist, then unbinds and unregisters, so broadcasts only reach
 * the UI between those two calls. Track context menus set ringtones through a permission chain,
 * start or cancel downloads, delete cached files, and open a track info dialog that background
 * tasks fill.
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
import android.content.res.Resources;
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
 * Acts as the view click listener for the control bar and as the list adapter's click and
 * context-menu callback, so row taps, long presses and button presses on this screen are all
 * handled in this class.
 */
public class Audio360546 extends AndromoActivity
                implements View.OnClickListener,
                           AudioListAdapter.ClickListener,
                           AudioListAdapter.ContextMenuCreator
{

    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent named by the key "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE enum names. It is
     * separate from the activity-private preferences that savePlaybackState writes, so the two
     * sets of keys never mix.
     */
    private static final String PREFS_FILENAME = "com.brameria.laguendangstaruniapopuler.AudioActivity";
    /**
     * The same file name goes to the playlist manager for load, save and expand requests and into
     * the download-and-play load intent, so all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio360546_playlist.json";

    /**
     * Playlist manager intents are built as this prefix plus "action.X" and its replies as this
     * prefix plus "broadcast.X"; the receiver filter in onStart must use the same prefix or no
     * reply arrives.
     */
    protected static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.brameria.laguendangstaruniapopuler.Audio360546.PlaylistManager.";

    /**
     * Can be replaced by the service's copy in onServiceConnected or by the manager's result in
     * PlaylistManagerReceiver; every replacement is followed by pointing the adapter at the new
     * object so rows and playback agree.
     */
    private Playlist playlist;
    /**
     * Chooses the playlist source: true means the playlist comes from the manager's file or an
     * expansion, false means it is built directly from resource arrays. Saved in the instance
     * state so a recreated activity keeps the same choice.
     */
    private boolean playlistExpandable;

    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; it is saved across recreation for
     * the same reason.
     */
    private boolean startProgressPending;
    /**
     * Null until the options menu is created, and stays null when the refresh item was removed;
     * startRefreshAnimation falls back to the pending flag in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * autoPlayIndex comes from the "AutoPlayTrack" extra, with -1 meaning nothing to play. It is
     * consumed by whichever of updateList or onServiceConnected first has both a playlist and a
     * service, and then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice; both flags are
     * cleared together when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Taken from the binder's weak reference in onServiceConnected; null before the first
     * connection and after onDestroy, and most playback paths check for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only by cacheServiceConnection; while it is null the context-menu cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private BackgroundTask cacheController;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The blinker runnable flips this flag on each tick, so the current-time text alternates
     * hidden and shown: a first tick with the flag false hides the text and sets it true, the next
     * tick shows it again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancelled and cleared in onStop so a pass over the cache cannot finish against a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track info dialog; onSaveInstanceState reads the scroll
     * view inside it, and onPrepareDialog fills its sections.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog sections; an empty or null value hides that section's
     * heading, divider and text in onPrepareDialog. All are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is saved as a parcelable so a recreated activity
     * can resume the fetch when the progress dialog is shown again.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;

    boolean showingTrackInfo;
    /**
     * Compared by isNewBadHtml against a live stream URL before fetching stream info; saved under
     * the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The last text shown as the track title; restored in onCreate and compared with the "no
     * track" string by the service receiver.
     */
    private String statusText;

    /**
     * These flags decide which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shuffleMenuEnabled = true;

    /**
     * pendingPermissionRequest holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode the list position, kept across the rationale dialog, the system
     * permission prompt and the write-settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Stays -1 until onCreate asks AppInfo for the accent colour; used when building the fallback
     * share text.
     */
    int accentColor = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a quick second toggle replaces the text instead of queueing a new
     * toast.
     */
    private Toast toast = null;
    /**
     * themeColor tints controls in their on state and activeColor the muted off state;
     * applyThemeColors recomputes both.
     */
    private int themeColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array rather than being written in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio360546_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which must contain the recycler, the music controls stub and the ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled() { return true;}
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up views first, then restores saved state, then decides where the playlist comes from;
     * the state must be restored before that decision because the track info flags change the file
     * age limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio360546_activity_title);

        // The controls layout is swapped into the stub at run time; if the stub is absent nothing
        // is inflated and the button lookups below return null.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            // When inflation yields no view the stub is hidden so it takes no space.
            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }


        // Buttons are looked up only if not already cached, since setPlayPauseVisible also fills
        // these fields.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(Audio360546.this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio360546.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio360546.this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio360546.this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(Audio360546.this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(Audio360546.this);

        // The recycler is assumed present: setHasFixedSize is called on it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        android.content.Intent intent;

        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; a non-null GettingTrackInfo parcel
        // means a fetch was interrupted and is resumed when the progress dialog is shown again.
        if (savedInstanceState != null)
        {
            //Restore track info dialog (if any)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Calling setTrackTitle here also caches the title view for later updates.
            if (statusText != null) setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null)
        {
            // -1 means no track should start automatically; any other value is consumed in
            // updateList or onServiceConnected.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, starting another request would overlap;
        // the running request answers through PlaylistManagerReceiver once onStart has registered
        // it.
        if (!Audio360546_PlaylistManager.isLoadingOrExpanding(Audio360546.this))
        {
            // Expandable playlists are read from the manager's saved file; the file age limit
            // decides whether an old copy is accepted or a fresh expansion is needed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360546_track_types, R.array.Audio360546_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    //Any saved file will do
                    maxAgeMillis = 0l;
                }
                else
                {
                    // 86400000 ms is 24 hours, so without a track info dialog a file older than a
                    // day is not taken.
                    maxAgeMillis = 86400000l;
                }
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio360546/playlist_827791_647284_360546";

                builder = builder.fromResources(this, R.array.Audio360546_track_files, R.array.Audio360546_track_titles, R.array.Audio360546_track_descriptions, R.array.Audio360546_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                updateList();
            }

        }
        else
        {
            // Only a fresh start recomputes these flags here; after recreation the restored values
            // are kept. An expansion in progress gets its spinner back.
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio360546_track_types, R.array.Audio360546_track_files);
            if(Audio360546_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means derive themeColor as the contrast colour of the toolbar theme's primary
     * colour; any other value is used as is. activeColor is a muted blend of the primary colour
     * and themeColor, and the shuffle and repeat indicators start with it while the other controls
     * get themeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
            }
        } else {
            themeColor = color;
        }
        activeColor = themeColor;
        int theme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, theme), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    private int swatchColor;
    /**
     * A swatch of -1 leaves the controls background alone, but the text colour is still applied,
     * and -1 there falls back to the theme-derived colour.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    private static String getEventPrefix()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Binds the audio service and registers three local receivers for service state, ringtone
     * results and playlist manager replies. LocalBroadcastManager delivers only broadcasts sent
     * inside this process.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or held.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, Audio360546.this, AudioService.class);
            // Player type 0 is sent with the START action to the service.
            serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again with the service available.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react here: an EXPANDED status starts a new expansion, and a
        // SAVED status asks for the file again with the one-day limit.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio360546_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startExpandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                //Only reload if the file is more than a day old
                loadPlaylistFile(86400000l);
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
    protected void onPause()
    {
        super.onPause();
        // Stores scroll position and player state before the activity can be stopped or killed.
        savePlaybackState();

        retainingInstance = false;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

    }

    @Override
    protected void onStop()
    {
        // Saves the playlist unless the manager is already saving or expanding, which would
        // overlap the write; then releases the task, binding and receivers in the reverse order
        // onStart created them.
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio360546_PlaylistManager.isSavingOrExpanding(Audio360546.this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding only happens while bound, and both flags are reset so the next onStart
            // binds again.
            unbindService(audioServiceConnection);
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

        // Clearing these cached views makes refreshPlaybackUi and setTrackTitle look them up
        // again, and makes the seek polling runnable stop rescheduling itself.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and stops the blinker before the base teardown, so no
        // callback reaches a destroyed activity through these objects.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Keys mirror those read in onCreate. The dialog scroll offset is captured only while the
        // info dialog is showing and its view exists; otherwise the last stored offset is not
        // written.
        super.onSaveInstanceState(savedState);

        if (pendingAudioItem != null) savedState.putParcelable("GettingTrackInfo", pendingAudioItem);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Hands the manager an empty playlist skeleton carrying folder, modes and id through a static
     * setter, then starts it with the resource ids to fill it from. The setter must run before
     * startService so the manager sees this skeleton; SAVE_AFTER_EXPANDING asks it to write the
     * file, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void startExpandPlaylist()
    {
        Intent serviceIntent;
        Playlist.PlaylistBuilder builder;

        serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND",
                null, getApplicationContext(), Audio360546_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(Audio360546.this);
        builder.folder = "Audio360546/playlist_827791_647284_360546";

        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();

        Audio360546_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360546_track_files);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360546_track_titles);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360546_track_descriptions);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360546_track_types);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position (0 if none). Auto-play runs only when both playlist and service exist, and
     * only if the service is stopped or paused on a different playlist; e.g. autoPlayIndex 3 with
     * the service paused on this same playlist plays nothing but still clears the index.
     */
    private void updateList()
    {
        if (recycler == null)
        {

            return;
        }

        AudioListAdapter adapter;
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(
                    Audio360546.this, Audio360546.this, Audio360546.this, this.playlist, R.layout.audio_list_row_audio360546));
        }
        else
        {
            adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        android.content.SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if ((this.playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean isAudioServicePlaylistCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                if (
                        audioService.isStopped() ||
                        (audioService.isPaused() && (!isAudioServicePlaylistCurrent)))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else
            {
                if (autoPlayPending)
                {
                    boolean isAudioServicePlaylistCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                    //Only if stopped, or paused on a different playlist
                    if ((audioService.isStopped() || (audioService.isPaused() && (!isAudioServicePlaylistCurrent))))
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);

        {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the current index on the activity's playlist before checking the item, then looks the
     * item up through the adapter and stops if there is none. With a service it hands over the
     * playlist, starts the play action with the index, and either binds or refreshes the UI;
     * without a service nothing starts.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(index);
        if (audioItem == null) return;

        if (audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            // Clearing startIndex and auto-play leaves the explicit TRACK_INDEX extra to choose
            // the track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Audio360546.this, audioService.getClass());
            audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", index);
            startService(audioServiceIntent);

            // Forces refreshPlaybackUi to fetch the new now-playing text instead of keeping the
            // old title.
            trackTitleText = null;

            // If not bound yet, binding with the same intent makes onServiceConnected refresh the
            // UI later; otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, and
     * stores the enum name with commit so it is written before loadRepeatMode next reads it. A
     * null or empty toastStr shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastStr)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastStr != null) && (toastStr.length() > 0))
        {
            showToast(toastStr);
        }
    }


    /**
     * The activity's playlist is reshuffled each time SHUFFLE is applied; the service's playlist
     * is reshuffled only when its order differs from the activity's, so a shared order is kept.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastStr)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                //Don't reshuffle the service playlist if it already has the same order
                boolean needToShuffle = false;
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        needToShuffle = true;
                    }
                }
                else
                {
                    needToShuffle = true;
                }

                if (needToShuffle) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastStr != null) && (toastStr.length() > 0))
        {
            showToast(toastStr);
        }
    }


    /**
     * Reads the stored enum name with OFF as the default. Enum.valueOf either returns a value or
     * throws for an unknown name, so the fallback chain below is reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), in the
     * activity-private preferences that updateList reads back. Player state and current index are
     * added only when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The refresh item stays only for expandable playlists; its reference is kept so the spinner
     * can be started and stopped, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shuffleMenuEnabled)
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

        refreshMenuItem = null;
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown and checks the radio items from the stored modes, so the
     * menu follows changes made with the indicator buttons. Any shuffle mode other than SEQUENTIAL
     * checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleModeSubMenu.findItem(resourceId);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resourceId;
                switch (repeatMode)
                {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatModeSubMenu.findItem(resourceId);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // true means the item was handled here and the base handler is skipped.
        boolean suppressDefault = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                suppressDefault = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again.
                savePlaybackState();
                startExpandPlaylist();
                {
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                suppressDefault = true;
                break;

            // Prefers the service's now-playing text plus the current item's URL; otherwise builds
            // text from the activity's current item; if both give nothing, shares a "listening to"
            // line with the app name.
            case R.id.share:
            {
                String msg = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (msg.length() > 0) msg = msg + " ";
                        msg = msg + audioItem.url;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }


                if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
            }
            suppressDefault = true;
            break;

            case R.id.stop:
                // Stop is sent as an intent to the service class rather than a direct call.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio360546.this, audioService.getClass()));
                }
                suppressDefault = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat choices act only when a playlist exists; otherwise the base handler gets
                // the item.
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    suppressDefault = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    suppressDefault = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    suppressDefault = true;
                }
                break;


            default:
                break;
        }

        return suppressDefault || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist;
     * receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null) return false;

        if (this.playlist == null) return false;

        return this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. Invalid positions add nothing, and the
     * ringtone entry is offered only when isPhone is true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items added in onCreateTrackContextMenu carry the list position as their item id and
        // the action as their group id, so both are read back here.
        int position = item.getItemId();
        // An item id of -1 goes to the base handler untouched.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 first need the system write-settings permission; when it is missing,
            // the settings screen opens and onActivityResult resumes with the storage permission
            // step.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the selected row's text, falling back to the app name when
            // buildNowPlayingText yields an empty string.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            case 6:
                //Track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                }
                break;

            case 11:
                //Download and play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                    {
                        // A fresh notification id is used as the request code so each
                        // download-and-play pending intent stays distinct.
                        int notificationId = NotificationIds.nextId();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audioServiceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, Audio360546.this, AudioService.class);

                        audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                        audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        String playlistManagerActionPrefix = Audio360546_PlaylistManager.getActionPrefix();
                        audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);

                        if ((title != null) && (!title.isEmpty())) audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);

                        String path = PLAYLIST_FILENAME;

                        Intent playlistLoadIntent = Audio360546_PlaylistManager.createLoadIntent(Audio360546.this, path);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(Audio360546.this, NotificationIds.nextId(), playlistLoadIntent, 0);
                        audioServiceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(Audio360546.this, notificationId, audioServiceIntent, 0);

                        if (pendingIntent != null)
                        {
                            // Uses the bound cache service when available; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            {
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio360546.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                //Download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                        {

                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                //Cancel download
                if ((this.playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both start the selected row.
                playTrack(position);
                {
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

            case 15:
                playTrack(position);
                {
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

            case 16:
                //Pause the current track
                if ((audioService != null) && (this.playlist != null))
                {
                    boolean isAudioServicePlaylistCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isAudioServicePlaylistCurrent && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent audioServiceIntent = new Intent(
                                audioService.getPauseAction(),
                                null, Audio360546.this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;

            case 17:
                //Stop the current track
                if ((audioService != null) && (this.playlist != null))
                {
                    boolean isAudioServicePlaylistCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isAudioServicePlaylistCurrent && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent audioServiceIntent = new Intent(
                                audioService.getStopAction(),
                                null, Audio360546.this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;

            case 18:
                //Restart from the beginning
                if ((audioService != null) && (this.playlist != null))
                {
                    boolean isAudioServicePlaylistCurrent = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isAudioServicePlaylistCurrent && this.playlist.isCurrentIndex(position);
                    boolean needToUpdateList = false;
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        needToUpdateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(this.playlist.getUrl(position), 0);
                        needToUpdateList = true;
                    }

                    if (needToUpdateList)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                //Delete cached file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Stores the sound type and position, then requests storage permission, using the sound type
     * (1 to 3) as the request code so onRequestPermissionsResult can map it back. When permission
     * is already held the sound is set at once and the pending values cleared.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the sound type
                                        // here, so it becomes the request code.
                                        ActivityCompat.requestPermissions(Audio360546.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showPermissionRationale(
            String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm; pendingPermissionCode supplies
     * the row. An empty result array counts as denied. The pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Opens the system screen that grants write-settings access for this package; request code 50
     * brings control back to onActivityResult.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime write-settings check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio360546.this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // After the settings screen, continues to the storage permission step if access was
            // granted and both pending values are set; otherwise drops the pending request.
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1))
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone; only a phone type of NONE returns
        // false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) ? true : false;
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is set only on a phone, showing a toast and
     * returning at the first failure. Otherwise SetRingtoneService gets the item, its folder and
     * the sound type.
     */
    private void setItemAsSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(externalStorageState))) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone())
        {
            if (type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);

    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value; callers pass
     * only those three.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }


    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even when no menu item exists, so a later menu creation does
        // not start the spinner.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }


    /**
     * Polls the service once per second while it is playing; a position of -1 shows "0:00".
     * Rescheduling stops once playback stops, the seek bar reference is cleared or the service is
     * gone.
     */
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekRunnable, 1000l);
                    }
                }
            }
        }
    };


    /**
     * On connect, adopts the service's playlist if it is the same list and not empty, so the
     * activity and service share one object; if the service has no or an empty playlist, gives it
     * the activity's playlist; a different non-empty playlist is left in place.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused service makes the current time blink straight away.
            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        //Same playlist: use the service's copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }


                // Unlike updateList, auto-play here does not check whether the service is stopped
                // or paused.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };


    /**
     * Handles service broadcasts only while the service holds this activity's playlist, so
     * playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();


            if (!isPlayingCurrentPlaylist()) return;
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateStr);
                // Paused shows the play button and blinks the time; Playing refreshes the UI and
                // shows pause; Stopped resets the seek bar and clears a real title; Preparing
                // shows the new title and resets the position. The list is redrawn afterwards so
                // rows reflect the new state.
                switch (state)
                {
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // A null title or the "no track" text is kept; any other title is cleared.
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        {

                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:

                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates drive the seek bar and time text without polling the
                    // service.
                    int seekPosition = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // This local shadows the field; the field is reached through Audio360546.this.
                String statusText = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" string. A non-empty text while the service
                // is stopped becomes "" unless the shown title is null or "no track"; e.g. title
                // "Song A", stopped service, new text "Song B" gives an empty title.
                if ((statusText == null) || (statusText.length() == 0))
                {
                    statusText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
                    {
                        if (Audio360546.this.statusText == null)
                        {

                        }
                        else if (Audio360546.this.statusText.equals(getString(R.string.no_track)))
                        {

                        }
                        else
                        {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The error message replaces the track title; a null message changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's replies, installs a loaded or expanded playlist with the
     * stored modes applied, and stops the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ((PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                boolean autoPlayCurrentTrackIfServicePlaylistMatches;

                // Computed before the playlist field is replaced below, so isSameAs() compares the
                // service's list with the list this activity showed before the load. A service
                // with no playlist also counts as a match.
                autoPlayCurrentTrackIfServicePlaylistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // Stored modes override whatever modes the saved file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedFilePlaylist = Audio360546_PlaylistManager.getCurrentPlaylist();


                if (loadedFilePlaylist != null)
                {
                    playlist = loadedFilePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track across the replacement before the list
                    // redraws.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateIndicators();

                    // The loaded playlist is written back through the manager with the stored
                    // modes applied.
                    savePlaylistToFile();

                    if (autoPlayCurrentTrackIfServicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                //No saved playlist: expand it
                startExpandPlaylist();
            }
            else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                boolean autoPlayCurrentTrackIfServicePlaylistMatches;
                // Same match test as for a load, taken before the playlist field changes.
                autoPlayCurrentTrackIfServicePlaylistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));


                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedFilePlaylist = Audio360546_PlaylistManager.getCurrentPlaylist();

                if (loadedFilePlaylist != null)
                {
                    playlist = loadedFilePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike a load, no save follows, since the expansion request already asked
                    // the manager to save.
                    syncServicePlaylist(playlist);

                    updateList();
                    updateIndicators();

                    if (autoPlayCurrentTrackIfServicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if no expanded playlist was returned.
                stopRefreshAnimation();
            }
            else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                //Ignore

            }
            else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR").equals(action))
            {
                String statusString = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status arrives as an enum name; only an expansion error changes the UI,
                    // by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;

                        default:
                            //Ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect, switches the cache service to the shared cache file and merges this activity's
     * own cache file into it; on disconnect clears the bound flag and cacheController.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360546_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Registered in onStart for the two result actions SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action))
            {


            }
            else if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Passes the file name and age limit in milliseconds to the manager; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD",
                null, Audio360546.this, Audio360546_PlaylistManager.class);

        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist is handed over through the static setter before the service starts, so the
     * manager saves this exact object; its PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToFile()
    {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE",
                null, Audio360546.this, Audio360546_PlaylistManager.class);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio360546_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
    }

    /**
     * May be called from a background task callback, so the task fields are cleared at once and
     * all dialog work is posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo result)
    {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_TRACK_GETTING_INFO);

                // Compared by reference with TrackInfo.empty(). A null or empty result leaves
                // only the item title and no stream block.
                if ((result != null) && (result != TrackInfo.empty()))
                {
                    String newLine = System.getProperty("line.separator");
                    // With a song title the title reads as the item title, a blank line, then the
                    // song title.
                    if (result.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = audioItem.title +
                                newLine +
                                newLine +
                                result.getSongTitle();
                    }
                    else
                    {
                        //No title
                        trackInfoTitle = audioItem.title;
                    }

                    // Five lines: online or offline (a nonzero online field means online), current
                    // and unique listeners, peak, maximum, and bitrate.
                    trackInfoShoutcast =
                            getString(
                                    result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                                    ) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            newLine +
                            getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);

                }
                else
                {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }



                // Artist, album and year are emptied so their sections stay hidden in the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                //trackInfoView gets set here
                Audio360546.this.showDialog(DIALOG_TRACK_INFO);

                Audio360546.this.isNewBadHtml(audioItem.url);
            }
        });
    }

    private boolean isNewBadHtml(String sourceUri)
    {
        // A null lastBadHtml makes any non-null URL count as new; a null URL never does.
        boolean isNewBadHtml = (sourceUri != null) && (!sourceUri.equals(lastBadHtml));

        return isNewBadHtml;
    }

    /**
     * Clears the previous track's info, so no earlier value stays in dialog 2.
     */
    static void resetTrackState(Audio360546 activity)
    {
        // Empty strings, not null, still hide each section through the length checks in
        // onPrepareDialog.
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = "";
        activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /**
     * New info starts scrolled to the top, as in showTrackInfo.
     */
    static void populateTrackInfo(Audio360546 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
     */
    static void updateDisplay(Audio360546 activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; a dialog is built once per id until
     * removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_GETTING_INFO = 3;

    /**
     * Builds the indeterminate progress dialog and the track info dialog; both info buttons and
     * cancel reset showingTrackInfo so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_GETTING_INFO:

                dialog = new ProgressDialog(Audio360546.this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task is running: it stops the task, forgets
                        // the item and removes the dialog so a later show builds it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_TRACK_GETTING_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio360546.this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState both
                // read it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio360546.this);

                builder.setTitle(R.string.track_info_dialog_title)

                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    ;

                dialog = builder.create();

                break;



            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Runs before each show of a managed dialog. The info dialog is filled section by section,
     * each shown with heading and divider only when its text is non-empty; showing the progress
     * dialog starts the matching info task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        if (id == DIALOG_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A null or empty title shows the "no title" text instead of a blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }


                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }


                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }



                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll offset applies after layout; a restored offset
                            // then survives rotation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (id == DIALOG_TRACK_GETTING_INFO)
        {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null)
            {
                // Live streams fetch stream info only for a URL that differs from lastBadHtml;
                // otherwise an empty result is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.url))
                    {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo result)
                            {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                        trackInfoTask = fetchTask;

                        fetchTask.execute(audioItem.url);
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingAudioItem = audioItem;
                    TrackInfoTask.Listener audioListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo result)
                        {
                            showTrackInfo(audioItem, result);
                        }
                    };

                    // Asset tracks are read from a file descriptor in the app's assets under the
                    // playlist folder; other tracks get a remote metadata task.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioListener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String sourceUri = audioItem.url;
                            // Without a playlist the same folder the builders use is assumed.
                            String folder = playlist != null ? playlist.folder : "Audio360546/playlist_827791_647284_360546";

                            String inputPath;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                inputPath = folder + "/" + sourceUri;
                            }
                            else
                            {
                                inputPath = sourceUri;
                            }

                            assetInfoTask.execute(getAssets().openFd(inputPath));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the empty result is posted so the
                            // progress dialog still closes and the title is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(audioItem, TrackInfo.empty());
                                }
                            });

                        }
                    }
                    else
                    {
                        MetadataTask remoteInfoTask = new MetadataTask(audioListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.url);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is closed
                // on the next loop pass.
                if (handler != null) handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * playVisible asks for the playing look, but pause is shown only when the service is also
     * playing this playlist; e.g. true while the service plays another playlist still shows the
     * play button.
     */
    private void setPlayPauseVisible(boolean playVisible)
    {
        boolean playing = playVisible && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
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
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * SHUFFLE keeps the drawable and uses themeColor; SEQUENTIAL and any other mode reset the
     * drawable and use the muted activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:

                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the repeat icon muted; ONE_TRACK swaps to the repeat-one icon in themeColor;
     * ALL_TRACKS shows the repeat icon in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        Resources res = getResources();

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    private void showToast(String toastStr)
    {
        if ((toastStr != null) && (toastStr.length() > 0))
        {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastStr);
                toast.show();
            }
        }
    }


    /**
     * Dispatches by view id. Play hands the activity's playlist to the service and plays its
     * current index (0 without a playlist); prev and next go to the service only while it plays
     * this playlist, otherwise they just move the list's own cursor and redraw rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int resId = view.getId();
        if (resId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio360546.this, audioService.getClass());
                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                {
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
        }
        else if (resId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null, Audio360546.this, audioService.getClass());

                startService(serviceIntent);
            }
        }
        else if (resId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio360546.this, audioService.getClass()));
            }
        }
        else if (resId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, Audio360546.this, audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, Audio360546.this, audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.advance(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle, reading the stored mode rather than the
            // indicator.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again because onStop clears it. The bar is disabled unless the service
     * is playing this playlist; then max, position, times and title come from the service, and -1
     * for position or duration shows "0:00". The listener is set on each call.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if ((audioService == null) || (!isPlayingCurrentPlaylist()))
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // A cached title view means the title is already set; playTrack clears the cache to
            // force this refresh.
            if (trackTitleText == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTime(TimeFormat.format(duration));
            }
            else
            {
                setTotalTime("0:00");
            }

            // Starts one-second polling while playing; the runnable keeps rescheduling itself.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(seekRunnable, 1000l);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // User drags seek the service only for this playlist, but the time text follows
                // the thumb in either case.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        setPlayPauseVisible(audioService.isPlaying());
    }

    private void setTrackTitle(String statusText)
    {
        // The text is stored even when the view is missing, so it can be saved and restored.
        this.statusText = statusText;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(statusText);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) currentTimeText.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(totalTime);

    }

    /**
     * Builds "title (artist, album, year) url" inside the listening_to string, leaving out empty
     * parts; e.g. title "T", artist "A", no album, year "Y", URL "U" gives "T (A, Y) U". With no
     * title only the URL is used, and a null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String npText = "";
        if (audioItem != null)
        {
            npText = audioItem.title;
            if ((npText != null) && (npText.length() > 0))
            {
                String composer = audioItem.artist;
                String album = audioItem.album;
                String formattedYear = audioItem.year;

                boolean hasComposer = (composer != null) && (composer.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasFormattedYear = (formattedYear != null) && (formattedYear.length() > 0);

                if (hasComposer || hasAlbum || hasFormattedYear)
                {
                    npText = npText + " (";
                    if (hasComposer)
                    {
                        npText = npText + composer;
                        if (hasAlbum)
                        {
                            npText = npText + ", " + album;
                            if (hasFormattedYear)
                            {
                                npText = npText + ", " + formattedYear;
                            }
                        }
                        else if (hasFormattedYear)
                        {
                            npText = npText + ", " + formattedYear;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            npText = npText + album;
                            if (hasFormattedYear) npText = npText + ", " + formattedYear;
                        }
                        else if (hasFormattedYear)
                        {
                            npText = npText + formattedYear;
                        }
                    }
                    npText = npText + ")";
                }

                if (audioItem.hasUrl())
                {
                    String sourceUri = audioItem.url;
                    if (npText.length() > 0) npText = npText + " ";
                    npText = npText + sourceUri;
                }
            }
            else
            {
                npText = "";
                String sourceUri = audioItem.url;
                if ((sourceUri != null) && (sourceUri.length() > 0))
                {
                    npText = audioItem.url;
                }
            }
        }
        String statusText = getString(R.string.listening_to, npText);

        return statusText;
    }

    private boolean cacheFileExists(String filename)
    {
        // Needs the bound cache service and a non-empty name; the path is resolved by the service
        // before checking the file exists.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getPath(filename)).exists();
    }

    //Stops blinking and keeps the current time visible
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeText != null))
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        // Starts the blink timer that toggles the current time text.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void resetSeekBar()
    {
        // Looks the seek bar up again if onStop cleared it; the time text resets even when the bar
        // is missing.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    //Carries the service's current track over to the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. When the service's playlist differs
        // from the activity's but is the same list as the new one, the service's current track is
        // found in the new list by item, then by URL, and made current when the index is valid; a
        // service playlist that matches neither is left as it is.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int newCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((newCurrentTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            newCurrentTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (newCurrentTrackIndex == -1)
                            {
                                newCurrentTrackIndex = newPlaylist.indexOfUrl(currentAudioItem.url);
                            }
                        }
                        else
                        {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // The service's player state is copied so the new list shows the same playback
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateIndicators()
    {
        // Both indicators are drawn from the stored modes.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }


    /**
     * Background pass over the playlist that reconciles cache entries with the cache settings and
     * the service's state; returns true when the list needs redrawing, and onPostExecute skips the
     * redraw if cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio360546 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needsUpdate = false;
            // Needs both a playlist and the cache service; otherwise it returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                int trackCount;
                if (activity.audioService != null)
                {
                    boolean isAudioServicePlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item is used so no row
                    // matches as current.
                    AudioItem currentAudioItem = isAudioServicePlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
                    {
                        AudioItem audioItem1 = activity.playlist.getItem(index);
                        if (audioItem1 != null)
                        {
                            String sourceUri = audioItem1.url;
                            boolean isThisCurrentAudioItem = audioItem1.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isTracked(sourceUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                // A pinned entry is unpinned unless auto cache is on and its file
                                // still exists; an unpinned downloaded entry is pinned when both
                                // hold, and otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setPinned(sourceUri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (autoCache && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.audioCacheService.setPinned(sourceUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // When autoDownload is true, queued entries for remote, non-live
                                // items are queued for download. Otherwise, PLAYING or STREAMING
                                // entries other than the service's current item are marked
                                // STOPPED.
                                if (!autoDownload || (status != CacheItem.Status.QUEUED))
                                {
                                    if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)))
                                    {
                                        if (!(isAudioServicePlaylistCurrent && isThisCurrentAudioItem))
                                        {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
                                            needsUpdate = true;
                                        }

                                    }
                                }
                                else
                                {
                                    if (audioItem1.isDownloadable() && (!audioItem1.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(audioItem1.url);
                                    }
                                }


                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (isAudioServicePlaylistCurrent)
                            {
                                if (isThisCurrentAudioItem)
                                {

                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.PLAYING);
                                        }

                                        needsUpdate = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.PAUSED);

                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and downloaded rules apply; no play status
                    // changes.
                    trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
                    {
                        AudioItem audioItem1 = activity.playlist.getItem(index);
                        if (audioItem1 != null)
                        {
                            String sourceUri = audioItem1.url;
                            if (activity.audioCacheService.isTracked(sourceUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.pinned)
                                {
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setPinned(sourceUri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        if (autoCache && activity.cacheFileExists(cacheItem.path))
                                        {
                                            activity.audioCacheService.setPinned(sourceUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.
                                                    setStatus(sourceUri, CacheItem.Status.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }

                }

            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return needsUpdate;
        }


        @Override
        protected final void onCancelled()
        {

        }
    }
}
