/*
 * Runs the playlist screen for one audio collection: tracks are listed in a RecyclerView, playback
 * goes through a bound AudioService, and each track offers info, sharing, downloads and use as a
 * ringtone, notification or alarm sound. The playlist is built at once from resource arrays, or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Audio360551_PlaylistManager,
 * which answers through local broadcasts. On connection the activity hands its playlist to the
 * service or adopts the service's copy, after which AudioServiceReceiver drives the seek bar,
 * times, title and buttons. Binding and receivers are set up in onStart and torn down in onStop,
 * and shuffle and repeat modes persist in SharedPreferences.
 */
package com.brameria.laguendangstaruniapopuler;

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
 * Audio playlist activity.
 */

public class Audio360551 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Local broadcast manager for communication with the services
    private LocalBroadcastManager broadcastManager;

    // The active audio playlist
    private Playlist playlist;

    // Path of the playlist
    private static final String PLAYLIST_FOLDER = "Audio360551/playlist_827791_647284_360551";

    // Player type preference
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;

    // Audio cache service
    private AudioCacheService audioCacheService;

    // Service binding flags
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued in onStart or playTrack and cleared in onStop; onStart binds
     * only while both this and serviceBound are false, so a connection still in progress is not
     * requested a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Set by cacheServiceConnection when the cache service connects and cleared when it
     * disconnects; audioCacheService itself is not cleared on disconnect.
     */
    private boolean cacheBound;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from Audio360551_PlaylistManager; this is the
     * path by which an expandable playlist reaches the activity.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Options menu items that can change
    private MenuItem refreshItem;

    // Possible toolbar color sources
    private int toolbarColor = -536870913;      // toolbar swatch text
    /**
     * Recomputed by applyColors as a muted mix of the toolbar's primary color and toolbarColor;
     * the shuffle and repeat icons use it for their off state and toolbarColor for their on state.
     */
    private int controlColor = -536870913;      // color for the shuffle and repeat indicators
    /**
     * Background color from onToolbarSwatchReady, painted onto the music controls panel; it is
     * stored only when the swatch background is not -1.
     */
    private int toolbarSwatch;                  // toolbar swatch background

    // Whether appropriate menu items are available
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and survives recreation through the NeedRefreshAction key.
     */
    private boolean needRefresh;
    /**
     * True when the tracks go through the playlist manager; it gates the reload in onRestart, the
     * save in onStop and the choice in onCreate between building the list locally and asking the
     * manager to load it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu calls showRefreshIcon again when it is set, and showRefreshIcon clears
     * it once the menu item has been expanded.
     */
    private boolean startProgressPending;

    /**
     * When true, track 0 is played the first time both the playlist and the service are available,
     * in onServiceConnected or refreshPlaylistView; both clear it afterwards so the play happens
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Track to start, from the AutoPlayTrack intent extra, with -1 meaning none; it takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Last text given to setTrackTitle; it is saved as StatusText and restored into the title
     * view, and the Stopped handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    // For blinking the elapsed time
    private boolean blinkOn = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it by
     * updateTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    // Dialogs
    private Toast toast = null;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Track position waiting on a permission, paired with pendingRequestCode (1 ringtone, 2
     * notification, 3 alarm). Both hold -1 when nothing waits and are reset to -1 on each path
     * that finishes or drops the request.
     */
    private int pendingRequestValue = -1;

    // Pending track info request
    AudioItem pendingTrack;
    /**
     * The track info fetch currently running; it is cancelled in onDestroy or when the progress
     * dialog is cancelled, and cleared when results reach updateTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * URL checked by isNewHtml: a live stream whose URL equals it skips the fetch and shows empty
     * info. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Track info dialog
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by updateTrackInfo and read by onPrepareDialog, where a
     * null or empty value hides that section; all of them are saved in instance state so dialog 2
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read from the live view in onSaveInstanceState
     * and reapplied by a posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen: updateTrackInfo sets it before showDialog,
     * onPrepareDialog fills fields only while it holds, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    // Station used for the share text
    int accentColor = -1;

    // Views cached for performance and convenience
    private SeekBar seekBar;
    /**
     * Used by refreshPlaylistView to scroll to the saved listIndex and by savePlaybackState to
     * record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily by setTotalTime and setCurrentTime; timeCurrentView is also the view the
     * blinker hides and shows.
     */
    private TextView timeTotalView, timeCurrentView;
    /**
     * Set to null in onStop and after playTrack starts a track; updatePlaybackUi writes the
     * service's now-playing text only while this is null, so nulling it forces the title to
     * refresh.
     */
    private TextView trackTitleView;
    /**
     * Found in onCreate and again lazily in updatePlayButtons, which keeps exactly one of the two
     * visible when both exist.
     */
    private ImageButton playButton, pauseButton;

    // Cache refresh task
    private CacheRefreshTask cacheTask;

    // Cache loading task
    private BackgroundTask loadingTask;

    // Connection for AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind completes: stores the service, refreshes the playback UI, reconciles
        // the two playlists, performs any pending auto-play and resyncs the shuffle and repeat
        // icons from preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service object through serviceReference; the cast expects
            // AudioService to bind with a ServiceBinder.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // audioService is already assigned at this point, which matters because
            // updatePlaybackUi reads it to decide whether the seek bar is enabled.
            updatePlaybackUi();
            // For a paused service the blinker that toggles the elapsed time is stopped.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Hand our playlist to the service, or take over the service's copy of it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this activity's list, with startIndex
                // 0 and auto-play off; no play request is sent here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When isSameAs reports the same list, the service's copy replaces ours, so
                    // the activity, the adapter and the service then share one object carrying the
                    // service's current index and state. A different list leaves both sides
                    // untouched.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // Change playlist in adapter
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending; in both cases the
                // pending value is cleared so the play happens only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preference values rather than the service, because
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy, so code that tests audioService for null still sees an object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder scheme as the audio service connection.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The calls run in this order: switchFile is given the shared audio_cache.dat, then
            // mergeCache is given this activity's own Audio360551_cache.dat.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // loadingTask is dropped together with the connection.
            loadingTask = null;
        }
    };

    // Blinker to make the elapsed time blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips visibility: with blinkOn false the view is hidden and blinkOn becomes
        // true, so the next tick shows it again; a null timeCurrentView leaves blinkOn unchanged.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Runnable for updating progress view once a second
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position into the seek bar and the current-time label, then reposts
        // itself every 1000 ms while the service plays. Rescheduling stops once playback stops,
        // and the runnable returns early when the service is gone or seekBar was nulled in onStop.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none yet, shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Repost ourselves 1 second from now, iff we're playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker, under the "material" key, whether a parent activity can
        // be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is obtained here, before onStart, which registers all three receivers
        // with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360551_activity_title);

        // Inflate the right controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls panel lives in a ViewStub; setInflatedId(NO_ID) keeps the inflated root's
        // own id instead of replacing it, and the play, pause and other controls are then found by
        // their ids below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsPanel = stub.inflate();
            if (musicControlsPanel == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up event handlers for play and pause buttons
        if (playButton == null) {
            // Each control is looked up and wired only when present, so a controls layout lacking
            // any of them still works; all clicks go to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is looked up only while it is unset (-1). It goes with the app's name in the
        // fallback share text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean trackInfoPending = false;

        // Restoring after recreation; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            // Get internal playback state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the dialog was on screen or a fetch was running; it
            // makes the playlist load below pass a maximum age of 0 instead of one day.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back into the title view at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we should start playing after loading the playlist
        Intent intent = getIntent();
        if (intent != null) {
            // The index defaults to -1, meaning no auto-play request.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // We got here from the notifications bar
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set up playlist(s)
        if (!Audio360551_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the playlist manager is not running yet, isExpandable reports whether the
            // tracks need expanding. Expandable playlists are loaded through the manager and
            // arrive later through PlaylistManagerReceiver. Others are built here from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360551_track_types, R.array.Audio360551_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day, so a saved playlist file up to a day old is accepted;
                // with track info pending the age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Load simple playlist
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                // The builder is set up like the one in expandPlaylist: same folder, modes taken
                // from preferences and the class name as playlist id, which the download-and-play
                // intent later sends as PLAYLIST_ID.
                playlistExpander.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder configuredExpander = playlistExpander.fromResources(this, R.array.Audio360551_track_files, R.array.Audio360551_track_titles, R.array.Audio360551_track_descriptions, R.array.Audio360551_track_types);
                configuredExpander.source = Playlist.Source.AUTOMATIC;
                configuredExpander.shuffleMode = getShuffleMode();
                configuredExpander.repeatMode = getRepeatMode();
                configuredExpander.id = this.getClass().getName();
                playlist = configuredExpander.build();
                // Shows the local list immediately; if the service is not bound yet, auto-play
                // waits for onServiceConnected.
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already working, so its result will arrive as a broadcast;
            // expandability is recomputed only on a fresh start, since recreation restored those
            // flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360551_track_types, R.array.Audio360551_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager expands, refresh progress is shown; if the menu is not built yet
            // showRefreshIcon records the request instead.
            if (Audio360551_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Allow volume to be controlled using volume keys
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Set up ad(s)
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get original display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // displayRotation keeps -1 when no default display is reported.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A toolbarColor of -1 derives the color as the contrast color of the toolbar theme's primary
     * color; any other value is used as given. controlColor is then a muted mix of that primary
     * color and the result, and both are applied as SRC_IN tints and text colors. If the theme
     * attribute is missing, toolbarColor keeps its previous value and controlColor equals it.
     */
    private void applyColors(int toolbarColor) {

        // Set up color, either from the toolbar theme (-1), or as given
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeResId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // Fallback when no toolbar theme is found: the shuffle and repeat indicators share
        // toolbarColor.
        this.controlColor = this.toolbarColor;
        int themeResId = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, themeResId), this.toolbarColor);
        }

        // Set colors for buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.toolbarColor);
        }
    }

    /**
     * Called with swatch colors for the toolbar; a background of -1 leaves the panel color
     * unchanged, and a text color of -1 makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBG, int swatchText) {
        if (swatchBG != -1) {
            toolbarSwatch = swatchBG;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(swatchText);
    }

    private static String getEventKey() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds the service and registers the three receivers; onStop reverses each step, so the
        // pair runs every time the activity becomes visible and hidden.
        super.onStart();

        // Bind to the audio service (if not already bound)
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stays true until onStop, so repeated onStart calls before the connection
        // arrives do not issue a second bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioReceiver == null) {
            // The filter covers state, now-playing text, position, track and error broadcasts from
            // AudioService, with CATEGORY_DEFAULT added as well.
            final IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from Audio360551_PlaylistManager
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager all
            // reach PlaylistManagerReceiver through this filter.
            IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs even before the bind completes; without a service the seek bar is simply disabled
        // until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable playlist follows the manager's last
        // status: EXPANDED triggers a fresh expansion, SAVED reloads the file with a one-day
        // maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio360551_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Stores the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is reloaded when a delayed ad load is signalled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to file
        if (playlistExpandable && !Audio360551_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is handed to the manager for saving unless the manager reports that it
            // is already saving or expanding.
            savePlaylist();
        }

        // A running cache refresh is cancelled; its doInBackground checks isCancelled before each
        // track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed bind is undone; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            // Release client
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of references we don't immediately need
        trackTitleView = null;
        // With seekBar null, progressRunnable returns early and stops rescheduling itself, and
        // updatePlaybackUi looks the view up again; the nulled trackTitleView makes the next
        // update rewrite the title.
        seekBar = null;

        // Collapses the refresh progress and clears startProgressPending.
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {

        // A track info fetch still running is cancelled and dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        if (blinker != null) blinker.stop();
        // Get rid of reference we don't need
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // it again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is written only while a fetch is in progress, so onCreate reads null
        // otherwise and trackInfoPending then depends on the dialog flag alone.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the refresh item and its progress state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the playlist manager to expand the resource-defined tracks into a full playlist,
        // save it to Audio360551_playlist.json afterwards and report back with PLAYLIST_EXPANDED
        // or an error; refresh progress shows until then.
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360551_PlaylistManager.class);

        // Set up a minimal playlist to expand
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.folder = PLAYLIST_FOLDER;
        playlistExpander.source = Playlist.Source.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The manager takes its starting playlist from setCurrentPlaylist, so this empty playlist
        // with folder, modes and id is set before startService.
        Audio360551_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Resource ids rather than arrays are passed, so the manager reads files, titles,
        // descriptions and types itself.
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360551_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360551_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360551_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360551_track_types);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360551_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Hidden again by hideRefreshIcon on PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
        showRefreshIcon();
    }

    /**
     * Points the adapter at the current playlist, creating it the first time, scrolls to the saved
     * row, and then consumes any auto-play request when both the playlist and the service are
     * ready.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and context menu creator, matching
            // the interfaces it implements.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360551));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Go to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 is used when nothing was saved.
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        // Without a playlist or a service the auto-play fields are left as they are, so
        // onServiceConnected can act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or paused on
            // another playlist. Paused on this same playlist, or playing, leaves it alone; the
            // index is cleared either way.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else {
            // Without an explicit index, track 0 plays only when autoPlayPending asks for it; the
            // early return leaves the flag as it is.
            if (!autoPlayPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // AudioListAdapter.ClickListener implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio playback methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int position) {
        // Sets the current index on the local playlist, then, only when the adapter returns an
        // item there and the service exists, hands the playlist to the service and sends the play
        // intent with the track index. Without a service nothing is sent, though the local index
        // has already moved.
        int trackIndex = position;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            // The service receives this activity's playlist each time a track is played here,
            // replacing whatever list it held.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start playback on the track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // TRACK_INDEX names the track the service should play from the playlist just set.
                intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the title view makes updatePlaybackUi re-read the service's now-playing
                // text.
                trackTitleView = null;

                // If the connection is gone the same intent is used to bind again, and
                // onServiceConnected refreshes the UI; otherwise the UI is updated right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, stores the enum
     * name under REPEAT_MODE with a synchronous commit, and toasts the message when it is
     * non-empty; menu items pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
     * the mode is SHUFFLE, then updates the icon and stores PLAYLIST_MODE. Switching to SEQUENTIAL
     * only changes the mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder(playlist) returns false for it.
                // Otherwise it stays as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored; the playlist, the
     * service and OFF are consulted only when the preferences object is null. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Called from onPause and before a refresh; nothing is saved when the layout manager is
     * missing.
     */
    private void savePlaybackState() {
        // Remember first visible track
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        // playerState and currentTrack go into the same preferences as listIndex,
                        // in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Action bar menu item methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for showRefreshIcon and hideRefreshIcon, and a progress request made
        // before the menu existed is carried out now. Without needRefresh the item is removed and
        // refreshItem cleared, so those methods only toggle the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;

        // Checks the submenu item matching the stored modes each time the menu opens: SEQUENTIAL
        // checks off and any other shuffle mode checks on; ONE_TRACK and ALL_TRACKS check their
        // own items and anything else checks repeat off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = subMenu.findItem(itemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMenuItem = subMenu.findItem(itemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true handled value stops the item here; false passes it on to
        // super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Start a share action for the currently playing stream
                String text = "";

                // With a track in the service the text is listening_to with the now-playing title,
                // then a space and the item URL; for title Song and URL u it is the listening_to
                // wording for Song, a space, then u. A title equal to no_track is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // getNowPlayingText.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing found falls back to listening_to with the app name, obtained with
                // accentColor.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items take effect only when a playlist exists; otherwise handled stays false
            // and the item goes to super.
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
            case R.id.stop:
                // Stop is sent to the service as an intent; with no service the item still counts
                // as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Context menu methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service's playlist isSameAs this one; the
        // receivers, seek bar and previous and next buttons use it to tell whether service events
        // concern this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. Nothing is added without a playlist or for an invalid
     * position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; a missing item gets the
                    // generic header instead.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs both the flag and a device with phone hardware, as reported by
                // canUseCellular.
                if (ringtoneEnabled && canUseCellular()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track position
        int position = item.getItemId();
        // View.NO_ID is -1, which no valid track position takes, so such items go to the base
        // class.
        if (position == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 start the permission chain, 4 shares, 6 shows track info, and 11 to 19 act
        // on playback and the download cache; any other group goes to super.
        switch (item.getGroupId()) {

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem mp3Item = playlist.getItem(position);
                    if (mp3Item != null) {
                        mp3Item.type.isLiveStream();
                        // pendingTrack is set before showDialog because onPrepareDialog for dialog
                        // 3 reads it to start the matching fetch.
                        pendingTrack = mp3Item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // The chain runs write-settings permission first, then storage permission,
                    // then setAsSound; the request code 1, 2 or 3 and the position travel through
                    // pendingRequestCode and pendingRequestValue between the steps.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    // Shares getNowPlayingText for the chosen track rather than the one playing; a
                    // missing item or playlist shows an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this track through AudioService once
                        // the download finishes and gives it to the cache service, directly when
                        // bound or through a DOWNLOAD intent with AUTOPLAY true. Distinct request
                        // codes from NotificationIds.nextId keep the PendingIntents of different
                        // requests from matching one another.
                        int requestCode = NotificationIds.nextId();

                        String title = item2.title;

                        // Create an intent for playing the track when it's downloaded
                        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix and, when non-empty, the title.
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360551_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
                        }

                        // Add a pending intent for loading the playlist
                        Intent loadPlaylistIntent = Audio360551_PlaylistManager.createLoadIntent(this, "Audio360551_playlist.json");
                        // A nested PendingIntent built from the manager's load intent for
                        // Audio360551_playlist.json travels with the play intent.
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent, which starts the service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.url, false, true, pendingIntent);
                            } else {
                                Intent intent2 = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item2.url);
                                intent2.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                                intent2.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent2);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        // Only downloadable, non-live items are queued, with AUTOPLAY false.
                        if (item3.isDownloadable() && !item3.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item3.url);
                            } else {
                                Intent intent2 = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", item3.url);
                                intent2.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    AudioItem item4 = playlist.getItem(position);
                    if (item4 != null) {
                        audioCacheService.cancelDownload(item4.url);
                    }
                }
                break;

            // Play and resume both go through playTrack.
            case 14:
                // Play
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                // Resume
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the track's saved position: for the current track of this playlist the
            // service seeks to 0 and the cache progress is zeroed; for any other track only the
            // cache progress is zeroed, and only with a bound cache service. The list is redrawn
            // when something changed.
            case 18:
                // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Each handled group reports true, even when its conditions skipped the action.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Helper method to request required permission for storing file
    private void requestStoragePermission(int requestCode, final int position) {
        // Records the request, then either asks for WRITE_EXTERNAL_STORAGE, first through a
        // rationale dialog when the system suggests one, or, when the permission is already
        // granted, sets the sound at once and clears the pending values.
        pendingRequestCode = requestCode;
        pendingRequestValue = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the user
                                // taps OK, which is the code recorded at the start of this call.
                                ActivityCompat.requestPermissions(Audio360551.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                String promptText = getString(R.string.file_save_permission_request);
                showPermissionDialog(promptText, onPositive, onCancel);
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    // Helper method to show rationale for a permission
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share the onPositive listener, which tells them apart by its which
        // argument; dismissing with back or a tap outside runs onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Maps request codes 1 to 3 to the sound types and calls setAsSound for the stored position
     * when the first result is granted; an empty result array means the request was cancelled.
     * Pending values are cleared after each result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    // Asks the user to enable the write settings permission in Android settings
    private void requestWriteSettings(int requestCode, int position) {
        // Shows a dialog whose OK opens the system write-settings screen for this package;
        // onActivityResult picks the request back up.
        pendingRequestCode = requestCode;
        pendingRequestValue = position;
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 identifies this return in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        String promptText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(promptText, onPositive, onCancel);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the method returns true without
        // a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Dialog methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track info dialog
     * and 3 the progress dialog shown while info is fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shows track info for the given item.
     */
    void updateTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The pending fields are cleared right away, while the dialog work is posted to the
        // handler so it runs on the UI thread even when a background task calls this.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // The "Getting track info" dialog is a progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so only that exact instance
                    // counts as no info. With info present, a non-empty song title is appended
                    // after a blank line, for example "Song" + eol + eol + "Live set". The stream
                    // status text lists online state, current and total listeners, peak, maximum
                    // and bitrate, one per line with no trailing separator.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: item title Live set with song title Song gives Live set, two
                        // line separators, then Song; an empty song title leaves the item title
                        // alone.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 selects the offline string; any other value selects
                        // online.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts at the top of its description.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills fields only while this
                    // flag holds.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null each non-null
     * URL counts as new, and a null URL never does.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ends the lookup and clears the previous track's info, so no earlier value or scroll
     * position stays in dialog 2.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Track info has no image: audio_track_info holds none, so there is nothing to get.
     */
    void getTrackInfoImg() {
    }

    /**
     * Dialog 2 has no button besides its OK button, which showDialog shows with it.
     */
    void showTrackInfoButton() {
    }

    /**
     * Creates managed dialogs: dialog 2 inflates audio_track_info into trackInfoView, kept in a
     * field so onPrepareDialog and onSaveInstanceState can reach it; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the pending fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:

                // Set up the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both only clear showingTrackInfo; the AlertDialog closes itself.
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
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // The dialog to show while waiting to get track info

                ProgressDialog progressDialog = new ProgressDialog(this);
                // The ProgressDialog is returned through the generic dialog variable.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel has effect only while a fetch is running; it drops the task and
                        // its track and removes dialog 3 so the next showDialog(3) builds it
                        // afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Runs before each display of a managed dialog. For the progress dialog it starts the
        // fetch that matches pendingTrack: live streams use TrackInfoFetchTask, assets use
        // AssetInfoTask, and other items use MetadataTask. With no pending track, an empty item
        // is shown.
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the stored strings into its views; dialog 3 starts the fetch for
        // pendingTrack.
        switch (id) {
            case DIALOG_TRACK_INFO:

                // Fill in the track info fields
                if (showingTrackInfo && trackInfoView != null) {

                    // Show title for item
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // Each section below follows one rule: heading, divider and text become
                    // visible when the string is non-empty and GONE otherwise, so sections from an
                    // earlier track do not linger.
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty or null title shows track_has_no_title.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show artist (if known) for item
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Show album (if known) for item
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Show year (if known) for item
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Show Shoutcast info (for stream items)
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Show description for item
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem item = pendingTrack;
                // With no pending track an empty item is shown instead, posted so it runs after
                // this preparation finishes.
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();

                    if (isLive) {
                        // For a live stream whose URL differs from lastBadHtml, TrackInfoFetchTask
                        // fetches stream info; a URL equal to lastBadHtml skips the fetch and
                        // shows the item with empty info.
                        boolean isNewUrl = isNewHtml(item.url);
                        if (isNewUrl) {
                            pendingTrack = item;
                            // The listener carries the activity and the item so results come back
                            // to updateTrackInfo.
                            TrackInfoFetchListener callback = new TrackInfoFetchListener(this, item);
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        } else {
                            updateTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
                        // Asset tracks open a file descriptor from the app's assets and pass it to
                        // AssetInfoTask; other non-live tracks are fetched by URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String assetName = item.url;
                                // The asset path is folder + "/" + url, using the playlist's
                                // folder or PLAYLIST_FOLDER when no playlist exists; with url
                                // a.mp3 and the default folder it becomes
                                // Audio360551/playlist_827791_647284_360551/a.mp3. An empty folder
                                // leaves the url alone.
                                String path = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                if (path != null && !"".equals(path)) {
                                    assetName = path + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e1) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the dialog still shows, with the title and description only.
                                e1.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            updateTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Every other item goes to MetadataTask with its URL.
                            MetadataTask remoteTask = new MetadataTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                updateTrackInfo(AudioItem.empty(), null);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if writing is now allowed and a request is still
        // pending, the chain continues with the storage permission; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingRequestValue == -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Miscellaneous helper methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canUseCellular() {
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
        // TelephonyManager counts as having phone hardware.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    // type: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setAsSound(final int position, final int type) {
        // Checks each precondition in turn and toasts the matching error: mounted external
        // storage, a playlist, a valid item, not a live stream, and phone hardware for ringtones.
        // Passing all, it starts SetRingtoneService with the item, the playlist folder and the
        // type; results come back as RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without phone
                        // hardware; only the ringtone type needs it.
                        if (canUseCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other type throws
     * IllegalArgumentException, and the callers of setAsSound in this class pass only these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Builds the share text: title (album, artist, year) and URL, or just the URL when there is no title
    private String getNowPlayingText(AudioItem audioItem) {
        // Builds text describing a track and wraps it in listening_to. With title Song, album A,
        // no artist and year 1999 the middle part is Song (A, 1999), followed by a space and the
        // URL when the item has one. Without a title only the URL is used, and with neither
        // listening_to gets an empty argument.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // Present parts are joined with ", " inside one pair of brackets, in the order
                // album, artist, year.
                if (gotAlbum || gotArtist || gotYear) {
                    title += " (";
                    if (gotAlbum) {
                        title += album;
                        if (gotArtist) {
                            title += ", " + artist;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotArtist) {
                        title += artist;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Click event handling
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Handle clicks for music controls
            int id = view.getId();
            if (id == R.id.play) {

                // Play hands the activity's playlist to the service and asks it to play the
                // playlist's current index, or 0 when there is no playlist; nothing is sent until
                // the service is connected.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start playback on the current track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                // Pause and stop need a connected service and are sent as intents.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Go to previous track in audio service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Go to previous track in activity playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                // Same rule as previous: the service advances when it plays this list, otherwise
                // the local playlist advances with a MANUAL trigger.
                if (isPlayingThisPlaylist()) {
                    // Go to next track in audio service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Go to next track in activity playlist
                    if (playlist != null) {
                        playlist.advance(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

                    default:
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI update methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void showRefreshIcon() {
        // Shows progress by expanding the refresh action view when the menu item exists; otherwise
        // the request is kept in startProgressPending until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared whether or not the item existed, so an earlier pending request does not show
        // progress later.
        startProgressPending = false;
    }

    private void updatePlaybackUi() {
        // Looks the seek bar up again on each call because onStop nulls it. Only when the service
        // plays this playlist is the bar enabled and filled in; otherwise it is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Set seekbar maximum position to duration
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so its progress uses the same scale
                    // as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when trackTitleView was reset, for example after
                    // onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Repost ourselves 1 second from now, iff we're playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates when the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // With no track the bar rests at 0.
                    seekBar.setProgress(0);
                }

                // Set listener to seek the audio service when the user drags the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state.
                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Asks the playlist manager to load the playlist file
    private void loadPlaylist(long cacheTimeout) {
        // LOAD action with the playlist file name and a maximum age in milliseconds; the result
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.LOAD", null, this, Audio360551_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360551_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeout);
        startService(intent);
    }

    // Helper to save the current playlist
    private void savePlaylist() {
        // The manager takes the playlist from setCurrentPlaylist, so it is set before the service
        // is started.
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.action.SAVE", null, this, Audio360551_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360551_playlist.json");
        Audio360551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Passes a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In PlaylistManagerReceiver, playlist already refers to newPlaylist when this runs, so
        // isEqualTo compares the service's list with the new one. If they differ and the service's
        // list is another playlist altogether, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.validate runs before the comparisons below.
                Playlist.validate();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Audio service is playing some other playlist
                        return;
                    }
                    // Set current track index in new playlist to current index in service playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if its item matches the service's
                    // current item. Example: service index 3, but item 3 is not the current item;
                    // the new list is searched by item and then by URL, and if found at 5 the new
                    // list's index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the current track by item, then by URL
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            // With no current item the index becomes -1, which isValidIndex
                            // rejects, so the new list keeps its own index.
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's state and then replaces the service's
                // playlist with startIndex 0; a service without a playlist gets the new one with
                // no index transfer.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows the pause button while playing this playlist, otherwise the play button
    private void updatePlayButtons(boolean playing) {

        // Double-check that the audio service is playing the right playlist
        if (playing && isPlayingThisPlaylist()) {
            // A service playing another playlist counts as not playing for these buttons.
            playing = true;
        } else {
            playing = false;
        }

        // Exactly one of play and pause ends up visible when both buttons exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the shuffle drawable and tint it with controlColor;
        // SHUFFLE keeps the current drawable and tints it with toolbarColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat drawable in controlColor, ONE_TRACK the repeat-one drawable
        // and ALL_TRACKS the plain one, both tinted with toolbarColor.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created on first use and reused, its text replaced before each show; empty or
     * null messages show nothing.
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

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * setCurrentTime also fills timeCurrentView, the view the blinker toggles.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so it is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Receiver to handle intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores each broadcast unless the service plays this playlist, then updates the UI by
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We're ignoring AudioService because it's not playing this playlist
                return;
            }

            // If player state changes...
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(actionName)) {
                // The STATE extra holds an AudioService.State name, turned back into the enum by
                // valueOf.
                String playbackState = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(playbackState)) {
                    // Paused shows play and stops the blinker. Playing runs a full
                    // updatePlaybackUi, shows pause and starts the blinker. Preparing shows the
                    // new title, shows pause, starts the blinker and resets the time. Stopped
                    // resets bar and time, shows play, starts the blinker and blanks the title
                    // unless it already reads no_track.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // If playback position has changed...
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(actionName)) {
                // Position updates are dropped while seekBar is null, that is between onStop and
                // the next updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            // new "now playing" text...
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String now_playing_text = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. For a stopped service, real text is blanked
                // whenever the current status is something other than no_track: after a stop with
                // title Song, new text X is shown as empty.
                if (now_playing_text == null || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            now_playing_text = "";
                        }
                    }
                }
                setTrackTitle(now_playing_text);

            // If an error occurred...
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(actionName)) {
                // Errors from the service replace the title text; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to handle broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            if (!"com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Receiver to handle broadcasts from Audio360551_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED both replace playlist with the manager's loaded playlist,
            // reapply the stored modes, sync the service and redraw. LOADED also saves the
            // playlist back, NOT_LOADED starts an expansion instead, and only EXPANDED and
            // ERROR_EXPANDING hide the refresh progress. When getCurrentPlaylist returns null, the
            // current playlist is kept.
            String actionName = intent.getAction();

            if ("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true when the service exists and has no playlist or the same one. A bound
                // service with no playlist gives true; no service gives false.
                boolean isAudioServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist.
                Playlist newPlaylist = Audio360551_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored modes are reapplied so the list follows the preferences, whatever
                    // values it was loaded with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving happens after the views and icons are updated.
                    savePlaylist();

                    // A true flag implies audioService is not null here, because the flag is false
                    // whenever the service is missing.
                    if (isAudioServicePlaylist) {
                        // Change state of audioService for this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // As in onServiceConnected, a paused service stops the blinker.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No saved file could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean isSameAudioServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio360551_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameAudioServicePlaylist) {
                        // Change state of audioService for this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshIcon();
            } else if ("com.brameria.laguendangstaruniapopuler.Audio360551.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String error = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
                    // hiding the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Async task to sync cache item states with the playlist and the audio service.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it first.
         */
        Audio360551 activity;

        /**
         * Walks the playlist in the background and reconciles cache records with settings and
         * playback. Pinned items lose the pin unless auto-caching is on and their file exists;
         * downloaded unpinned items are pinned or reset to NONE by the same test; queued downloads
         * restart when auto-download is on; stale PLAYING or STREAMING marks become STOPPED; the
         * service's current track is marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true once any track's record was updated, and is returned as the task
            // result.
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service the task does nothing and reports false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isAudioServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty is used as the current
                    // item for the matching below.
                    AudioItem currentItem = (isAudioServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount;) {
                        // Cancellation is checked before each track, so a cancel from onStop ends
                        // the walk at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean foundTrackMatch = item.isSameAs(currentItem);
                            boolean updated = false;
                            boolean tracked = activity.audioCacheService.isTracked(url);
                            if (tracked) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // The pin holds only when auto-caching is enabled and the item
                                    // has a non-empty path whose file exists at getPath(path).
                                    boolean shouldBePinned = (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (!shouldBePinned) {
                                        activity.audioCacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded item that is not pinned is pinned when the same
                                    // test passes and otherwise reset to NONE; either way it
                                    // counts as an update.
                                    boolean shouldBePinned = (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (shouldBePinned) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued downloads restart only with auto-download on and only for
                                // downloadable, non-live items; this does not count as an update.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Restart any queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track of this list becomes STOPPED.
                                    if (!isAudioServicePlaylist || !foundTrackMatch) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, untouched otherwise.
                            if (isAudioServicePlaylist) {
                                if (foundTrackMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        boolean isStreaming = activity.audioService.isStreaming();
                                        if (isStreaming) {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                            if (updated) {
                                changed = true;
                            }
                        }
                        i = i + 1;
                    }
                } else {
                    // Only the pinned status can be updated, there's no playback info
                    int itemCount = activity.playlist.size();
                    // Without the audio service only the pinned and downloaded checks run, with
                    // the same rules as above.
                    for (int i = 0; i < itemCount;) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean tracked = activity.audioCacheService.isTracked(url);
                            if (tracked) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean updated = false;
                                if (cacheItem.pinned) {
                                    boolean shouldBePinned = (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (!shouldBePinned) {
                                        activity.audioCacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean shouldBePinned = (autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (shouldBePinned) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                if (updated) {
                                    changed = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The list is redrawn on the UI thread only when the task was not cancelled, something
            // changed and the activity still has its RecyclerView.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
