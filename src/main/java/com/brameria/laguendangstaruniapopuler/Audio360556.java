/*
 * Shows one playlist of audio tracks in a RecyclerView with playback controls and plays it through
 * a bound AudioService. The playlist comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio360556_PlaylistManager, which loads or expands it and
 * answers by local broadcast; PlaylistManagerReceiver then puts it in the playlist field, the
 * adapter and the service. AudioServiceReceiver keeps the seek bar, title and buttons in step, but
 * only while the service plays this playlist. Row context menus lead to a track info dialog,
 * sharing, or a permission chain ending in SetRingtoneService. onStart binds and registers what
 * onStop saves, unbinds and unregisters.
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
 * One activity object serves as the click listener for the control buttons, the row click target
 * and the row context menu builder of AudioListAdapter, so all three paths end in methods of this
 * class and share its fields.
 */
public class Audio360556 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog: 2 is the
     * track info dialog, 3 the indeterminate progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Runtime
     * permission requests use the ringtone type 1 to 3 as their code, so 50 stays apart from
     * those.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys of the instance state Bundle, written in onSaveInstanceState and read back in onCreate.
     * The GettingTrackInfo key holds the pending AudioItem itself as a Parcelable, not a flag.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_START_PROGRESS_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in two preference stores: list index, player state and current track go to this
     * activity's getPreferences file, while repeat and shuffle mode go to the shared
     * "AudioActivity" file as enum names parsed back with valueOf.
     */
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYLIST_STATE_PREF = "playerState";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts of the track info dialog sections, set by showTrackInfo and saved across recreation; a
     * null or empty value makes onPrepareDialog hide that section's heading, divider line and
     * text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set before showDialog(3) so onPrepareDialog knows what to
     * load, saved in the Bundle, and cleared by showTrackInfo, by a cancelled progress dialog and
     * in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream for which ItemLoadListener got null info; isNewTrackInfo
     * compares against it so that stream is not fetched again. Volatile, as it is written from a
     * task listener and read in dialog code.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Audio360556_PlaylistManager; decides whether onStop
     * saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set and a playlist and the service are both present, track 0 is started by the service
     * connection or by refreshPlaylistAdapter, after which it is cleared.
     */
    private boolean autoLoadPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped together with the cache service binding.
     */
    private BackgroundTask cacheItemRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the accent color as not yet read; onCreate reads it once from AppInfo.
     */
    int baseAccentColor = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting for a
     * permission, or -1 for none. They must survive the trip to the settings screen or permission
     * dialog and are reset to -1 on every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Used until updateToolbarColors derives real colors from the toolbar theme or the palette
     * swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, and used to post dialog work from task callbacks onto the thread
     * that owns the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is consumed once by the service
     * connection or by refreshPlaylistAdapter and then set back to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's, starts any pending auto play and updates the controls; on disconnect only the
     * bound flag changes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marks the binding usable before updatePlaybackUi reads the service; a service
            // already paused starts the blinking time label right away.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciliation runs only when this activity already has a playlist; otherwise
            // PlaylistManagerReceiver hands one to the service when loading ends.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our object, so the list
                // and the service share one Playlist and its current index. One that is not the
                // same stays with the service untouched and ours is not handed over.
                if (pl != null && pl.size() != 0) {
                    // The service already has a playlist; use its copy if it is ours
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service in this class is followed by
                    // startIndex 0, and in most places also by resume turned off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit start index from the launch intent takes precedence over
                // autoLoadPending, and both are cleared so the start happens only once per
                // creation.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    playTrack(0);
                    autoLoadPending = false;
                }
            }

            // The indicators read the stored modes, which take precedence over the service's
            // values.
            updateModeIndicators();
        }

        // Only the flag changes; audioService keeps its reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, whose instance is taken from the binder's reference just as
     * for the audio service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The service is given the shared file name first and then this activity's own cache
            // file name to merge, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360556_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cached cache item goes with the binding so no stale reference outlives it.
            cacheItemRef = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view is set from the flag before flipping it, so the first tick after
                // labelVisible is false hides the label and the next one shows it again.
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Advances the seek bar once a second while playing. It re-posts itself only when isPlaying is
     * true, so pausing or stopping ends the loop and updatePlaybackUi starts it again; the loop
     * also ends once onStop drops the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00 while the
                    // bar is still handed the -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360556_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and status state, then gets the playlist from
     * the resources directly or starts a load through the playlist manager. Binding the service
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the local receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360556_activity_title);

        // Set up the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub; with NO_ID as the inflated id the inflated root keeps the
        // id from its own layout, and a failed inflate hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility toggles them; the other
        // buttons only need the listener.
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

        // The layout must contain the recycler view, as it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read only once; later creations keep a value already set.
        if (baseAccentColor == -1) {
            baseAccentColor = AppInfo.getAccentColor(this);
        }

        boolean isShowing;
        // On recreation the dialog flags, fetch item, info texts, status title and menu flags come
        // from the Bundle; a fresh start has none of them.
        if (savedInstanceState != null) {
            isShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowing;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored fetch counts as a showing dialog, which later sets the playlist age limit
            // to 0.
            if (pendingTrackItem != null) {
                isShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last status line back into the title view before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            isShowing = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto play. The "fromNotification" extra is read but its value is not
            // kept.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so an auto start is never carried over from an earlier
        // instance.
        autoLoadPending = false;

        // First see if the Playlist Manager still has the playlist
        if (!Audio360556_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only when the manager is neither loading nor expanding; while it is busy,
            // its finishing broadcast delivers the playlist instead of a second request. The
            // expandable check looks at the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360556_track_types, R.array.Audio360556_track_files);
            if (playlistExpandable) {
                // An expandable playlist can be refreshed from the menu. The load limit below is
                // 86400000 ms, which is 24 hours, and becomes 0 when a dialog is being restored.
                needRefreshAction = true;
                // Only reload a day-old playlist unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !isShowing ? 86400000L : 0L);
            } else {
                // The playlist comes straight from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same asset folder is used by expandPlaylist and by onPrepareDialog when it
                // has no playlist, so the three must match for asset tracks to open.
                playlistBuilder.folder = "Audio360556/playlist_827791_647284_360556";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio360556_track_files,
                        R.array.Audio360556_track_titles, R.array.Audio360556_track_descriptions,
                        R.array.Audio360556_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name as id is also what expandPlaylist sets, so a playlist from either
                // path carries the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the expandable and refresh flags were restored from the Bundle; only a
            // fresh start while the manager is busy computes them here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio360556_track_types,
                        R.array.Audio360556_track_files);
            }
            // A running expansion shows the spinner; if the menu is not built yet,
            // startRefreshAnimation defers it to onCreateOptionsMenu.
            if (Audio360556_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Get the initial rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks updateToolbarColors to derive the text color from the toolbar theme.
        updateToolbarColors(-1);
    }

    /**
     * Colors the control bar. The text color is given, or is the contrast color of the toolbar
     * theme's primary color when -1 is passed; the accent is a muted mix of that primary color and
     * the text color. Buttons and time labels get the text color, while both mode indicators get
     * the accent whatever the current mode, until updateShuffleIndicator and updateRepeatIndicator
     * recolor them.
     */
    private void updateToolbarColors(final int textColor) {
        // -1 is the "derive from theme" marker; as int it equals 0xFFFFFFFF, so opaque white
        // passed in is treated the same way.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            // 0 means the theme attribute was not found, and the previous text color stays.
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // Without a toolbar theme the accent stays equal to the text color.
        accentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), toolbarTextColor);
        }

        ImageView view;
        view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Called with the toolbar palette colors; -1 as background leaves the control bar's background
     * as it was, while the text color is passed on as is, so -1 there means "derive from theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // The music controls get the background color
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        updateToolbarColors(textColor);
    }

    /**
     * Yields "audio_event": "Audio" in lower case plus "_event". Its callers in this class discard
     * the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService once, registers the three local receivers unless still registered, and
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null; onStop unregisters
        // them and sets the fields back to null, so each start registers one instance.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is not yet connected, so this leaves the seek bar disabled;
        // the connection callback runs the update again.
        updatePlaybackUi();
    }

    /**
     * After the activity was stopped, an expandable playlist is brought up to date: a status of
     * EXPANDED leads to a new expansion, a status of SAVED to a load limited to 24 hours, and any
     * other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio360556_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // The playlist is there, so display it
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // Cleared here after the configuration handover flag set it.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first, unless the manager is
     * already saving or expanding, so two writes of the same file do not overlap.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio360556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task reads activity fields, so it is cancelled before the bindings go away.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Only a completed binding is unbound; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Nulling the cached views makes the next updatePlaybackUi look them up again and rewrite
        // the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and stops the blinking before the service reference is dropped;
     * super runs last.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, fetch, menu and status state read back in onCreate. The scroll offset is
     * saved only while the info dialog is shown; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset comes from the live scroll view because trackInfoScrollY is only updated
        // here.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file afterwards. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * PlaylistManagerReceiver stops the spinner started here.
     */
    private void expandPlaylist() {
        // Ask the Playlist Manager to expand the playlist and save it afterwards
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio360556_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio360556/playlist_827791_647284_360556";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The manager's static current playlist is seeded with an empty playlist carrying folder,
        // modes and id before the service is started, so that playlist is in place when the intent
        // is handled.
        Audio360556_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio360556_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio360556_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio360556_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio360556_track_types);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360556_playlist.json");
        // With this flag the manager also saves after expanding, which is why the EXPANDED branch
        // of the receiver does not save.
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, or once the menu exists.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, puts back the saved scroll position and then runs
     * any pending auto start. It may be called from broadcasts while the activity is stopping.
     */
    private void refreshPlaylistAdapter() {
        // The activity may be stopping when the playlist manager reports back
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio360556));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The position was written by savePlaybackPosition; 0 is used when none is stored.
        if (preferences != null) {
            final int listPosition = preferences.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto start needs both the playlist and the connected service; otherwise the pending
        // index waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped OR (paused AND another playlist), so a playing service is not
                // interrupted and a service paused on this same playlist stays paused. The pending
                // index is cleared even when nothing was started.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoLoadPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoLoadPending = false;
        }
    }

    /**
     * Row click: a negative index, such as RecyclerView.NO_POSITION, is ignored; the analytics
     * getters are called and their results discarded.
     */
    @Override
    public final void onItemClick(final int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }
        playTrack(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in this playlist first, then asks the service to play it. The
     * service part runs only when the adapter returns an item for the index and the service is
     * connected; otherwise only the current index moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The same playlist object is handed to the service before the play intent, so the index
        // in the intent refers to this list.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next updatePlaybackUi to read the new now-playing text.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, and the UI update waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A named store shared by name rather than this activity's own preference file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode in order to the service, this playlist and the indicator, then stores
     * it for later playlists. commit writes synchronously; a null or empty message shows no toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        // Remember the repeat mode for later playlists
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the indicator
     * and stores it. Switching to SEQUENTIAL only sets the mode and does not reorder either
     * playlist here.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        // When the service shares our object, as after onServiceConnected adopted it, hasSameOrder
        // is true after the shuffle above, so the same list is not shuffled twice. With no
        // playlist of our own the service's playlist is shuffled unconditionally.
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);
        // Remember the shuffle mode for later playlists
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, with OFF as default, so whenever the preference store exists the
     * result comes from it; an unknown stored name makes valueOf throw. The playlist, service and
     * OFF fallbacks run only without a store.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        // For example, a stored "ALL_TRACKS" yields RepeatMode.ALL_TRACKS even if the playlist
        // says ONE_TRACK.
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * playlist, service and SEQUENTIAL fallbacks only without a store.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first completely visible row, plus the playlist's player state and current index
     * when there is a playlist.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listPosition);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar with its icon when shareMenuVisible is set, otherwise
     * removed; the refresh item is kept only for expandable playlists and starts a deferred
     * spinner. The three-argument super call comes from AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item is what lets startRefreshAnimation expand it
        // later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class with false as third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub menu items that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The sub menu does not always get recreated so make sure
                // the current shuffle mode is set
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // For example ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
                // repeat_mode_all, and OFF keeps the repeat_mode_off default.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions; a true result stops the item here, while false passes it on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows a "no current track" toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new playlist arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is chosen in order: the service's now-playing text and URL when it has a
            // track, else this playlist's current item, else the app name. For a now-playing text
            // "Song" with a URL u, the text is the listening-to string of "Song", then a space,
            // then u; the URL goes outside the formatted string, unlike buildShareText.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no-track string counts as empty.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    // The URL is added even when no now-playing text was used, giving the URL
                    // alone.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening-to string of the app name.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, baseAccentColor)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items return false, so super.onOptionsItemSelected also receives them
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop request goes to the service as an intent with its stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist isSameAs ours, whether or not it is actually playing; the
     * receivers and controls use it to tell this playlist's events from others.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        // Create context menu for item in recycler view list.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem mediaItem = playlist.getItem(position);
            if (mediaItem != null) {
                menu.setHeaderTitle(mediaItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isPhoneDevice rules out devices with no phone radio.
            if (ringtoneEnabled && isPhoneDevice()) {
                // Only allow ringtones on phones
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and reads the playlist position from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row position, so such items go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Groups 11 to 19 are not added by onCreateTrackContextMenu here. They are handled the
            // same way, with the position as the item id.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
                // starts the fetch for it.
                case 6: {
                    // show track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Play and Stream both go through playTrack, so the same adapter and service
                // checks apply.
                case 14: // Play
                case 15: // Stream
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Downloads a non-live track and has it played when ready. The play intent carries
                // index, playlist id, manager action prefix, title and a PendingIntent that loads
                // the saved playlist.
                case 11: // Download and play
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two ids are drawn: one as request code of the play PendingIntent and
                            // one for the load PendingIntent, so the two PendingIntents do not
                            // share a request code.
                            final int notificationId = NotificationIds.nextId();

                            final Playlist localPlaylist = playlist;
                            final String title = audioItem.title;

                            // Play the file once the download is ready
                            Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio360556_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
                            }
                            // The load intent names the same JSON file that loadPlaylist and
                            // savePlaylist use.
                            Intent loadIntent = Audio360556_PlaylistManager.createLoadIntent(this, "Audio360556_playlist.json");
                            playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; without it the
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                                // sent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                // Same checks as download-and-play but without a play intent; the fallback sends
                // AUTOPLAY false.
                case 12: // Queue download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                // Download the file but don't play it when it's ready
                                Intent downloadIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }

                // Needs a bound cache service; there is no intent fallback for cancelling.
                case 13: // Cancel download
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                }

                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing; for any other row they do nothing.
                case 16: // Pause
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }

                case 17: // Stop
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }

                // Rewinds the row's track: when it is the one playing, the service seeks to 0 and
                // its cached progress is reset; otherwise only the cached progress is reset, which
                // needs the cache service.
                case 18: // Back to the start of the track
                {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // Both conditions are needed, since the same index in a different playlist
                        // is another track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }
                        // The whole list is redrawn because the row's progress display may have
                        // changed.
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes the cached file through the bound service or, without it, through a
                // DELETE intent.
                case 19: // Delete download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }

                // Ringtone-type actions pass the group id as ringtone type: the write-settings
                // grant comes first (resumed in onActivityResult), then the storage permission,
                // then setAsRingtone.
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2: // Set as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3: // Set as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                // Shares one row's text built by buildShareText, falling back to the app name when
                // that text is empty; errors are toasts and send nothing.
                case 4: // Share
                {
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                // Only an empty result triggers the fallback to the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, baseAccentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Second step of the ringtone chain. It records type and position, then either asks for
     * WRITE_EXTERNAL_STORAGE, with the ringtone type as request code so onRequestPermissionsResult
     * can finish the job, or, when granted already, sets the sound right away.
     */
    private void requestStoragePermission(final int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = position;
        // Without the grant, the method returns after starting a request and the pending fields
        // stay set for the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation dialog comes first and its OK
            // button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio360556.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            // default sits before BUTTON_NEGATIVE, so any button other than OK
                            // also clears the pending request.
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
                return;
            }
            // No rationale needed: the request goes out directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // We already have the permission
        switch (ringtoneType) {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types; other
            // values set nothing.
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
        // Cleared only after the direct path; the request paths keep the fields for the callback.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The result carries only the request code, so the row position comes from
     * pendingPermissionCode. An empty grant array, as after an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked because a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, including codes handled by super.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * First step of the ringtone chain: explains and, on OK, opens the system page to grant
     * write-settings to this package. The pending fields stay set until onActivityResult sees
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int positionCode) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = positionCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_SETTINGS has to be granted by the user on Marshmallow+
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Result sink for all info fetches. It clears the pending fetch at once, then on the handler's
     * thread closes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared before posting, so cancelling the progress dialog meanwhile finds no task to
        // cancel.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The listeners may call from a task callback, so dialog work is posted onto the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null info, or the TrackInfo.empty() object itself (compared by reference),
                    // gives the item title alone and no stream section.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // For example, title "Radio" with song "Tune" becomes "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for every result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 only once; onPrepareDialog runs on each show
                    // and copies these fields into its views.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Clears the previous track's info, so no earlier value stays in dialog 2, and starts it at the
     * top.
     */
    static void resetTrackInfoViews(final Audio360556 activity) {
        // The chained assignment puts the same empty string in all four fields.
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Colors the controls again with the current toolbar text color.
     */
    static void updateToolbarColors(final Audio360556 activity) {
        // Reuses the stored text color, so a color derived from the theme earlier is applied again
        // as an explicit value.
        activity.updateToolbarColors(activity.toolbarTextColor);
    }

    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
     */
    static void refreshTrackInfoView(final Audio360556 activity) {
        // removeDialog discards the cached dialog, so onCreateDialog inflates a new view.
        activity.removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * True for a non-null URL other than the last stream whose info came back null. For example,
     * after a failure for URL a, asking for a again returns false, and onPrepareDialog shows empty
     * info without fetching.
     */
    private boolean isNewTrackInfo(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs; the Activity keeps each one until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it later.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving a scroll offset.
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
            }
            // An indeterminate spinner; cancelling it stops the running fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // With no task running, cancelling only hides the dialog and the Activity
                        // keeps it for reuse.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts the fetch behind the progress dialog. This runs on every
     * showDialog and also when the Activity restores managed dialogs after recreation, so a
     * restored pendingTrackItem starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only runs while showingTrackInfo is set, so a dialog being dismissed keeps its views
        // unchanged.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the "no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text that are shown together or
                // all set to GONE; the same pattern repeats for album, year, stream details and
                // description.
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
                } else {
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
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The offset is applied after a post so it runs once the new text is laid
                        // out; the restore happens only when a description is shown.
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to get info for the pending item: a live stream is read by
            // TrackInfoFetchTask unless it failed before, an asset by AssetInfoTask from an opened
            // file descriptor, and anything else by MetadataTask on its URL.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a stream, a known bad URL skips the fetch and shows the title-only info.
                if (item.type.isLiveStream()) {
                    // The item stays pending while the task runs so it survives recreation.
                    if (isNewTrackInfo(item.url)) {
                        pendingTrackItem = item;
                        ItemLoadListener loadListener = new ItemLoadListener(this, item);
                        TrackInfoFetchTask task = new TrackInfoFetchTask(loadListener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // No info
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                // Non-stream items are reported through ItemInfoListener, which does not record
                // failures.
                pendingTrackItem = item;
                ItemInfoListener infoListener = new ItemInfoListener(this, item);
                // Asset tracks are read from the app's assets under the playlist folder.
                if (item.isAsset()) {
                    // Read the metadata from the asset file
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    pendingTask = task;
                    try {
                        String assetPath = item.url;
                        // The folder is prefixed unless empty: folder f and file "track.mp3" give
                        // "f/track.mp3"; an empty or null folder keeps the file name alone.
                        String audioFolder = playlist != null ? playlist.folder : "Audio360556/playlist_827791_647284_360556";
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ItemResetRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other tracks have their metadata read from the URL.
                MetadataTask task = new MetadataTask(infoListener);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // No pending item, as when a progress dialog comes back without one, just closes the
            // progress dialog.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Back from the write-settings page: the result code is ignored and the grant is checked
     * directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // Continues with the storage step only when both pending values survived.
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        // super is called for every request code after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE, such as a
     * Wi-Fi-only tablet, is treated as no phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the ringtone chain. It checks in order mounted storage, a playlist, a valid
     * index, an item, not a live stream and, for ringtones, a phone, toasting the first failure;
     * then SetRingtoneService gets the item, folder and type. Its results come back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(final int indexInPlaylist, final int type) {
        // Starts the SetRingtoneService
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(indexInPlaylist)) {
                    audioItem = playlist.getItem(indexInPlaylist);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // Live streams cannot be used as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name of a RingtoneManager type for toasts; only the three types used here are
     * accepted.
     */
    private String getTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Any other type throws, so callers must pass one of the three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildShareText(final AudioItem audioItem) {
        // For example, title "Song" with album "A" and year "1999" gives "Song (A, 1999)", and
        // title "Song" with only artist "B" gives "Song (B)". With hasUrl, the URI follows
        // after a space. Without a title, the URI alone is used. The result is always wrapped in
        // the listening-to string.
        String shareText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            // Title, followed by album, artist and year in parentheses
            shareText = audioItem.title;
            String audioAlbum = audioItem.album;
            String audioArtist = audioItem.artist;
            String audioYear = audioItem.year;
            boolean containsAlbum = audioAlbum != null && audioAlbum.length() > 0;
            boolean containsArtist = audioArtist != null && audioArtist.length() > 0;
            boolean containsYear = audioYear != null && audioYear.length() > 0;
            // Present parts are joined with ", " in the order album, artist, year. For example
            // artist "B" and year "2001" with no album give "Song (B, 2001)".
            if (containsAlbum || containsArtist || containsYear) {
                shareText += " (";
                if (containsAlbum) {
                    shareText += audioAlbum;
                    if (containsArtist) {
                        shareText += ", " + audioArtist;
                    }
                    if (containsYear) {
                        shareText += ", " + audioYear;
                    }
                } else if (containsArtist) {
                    shareText += audioArtist;
                    if (containsYear) {
                        shareText += ", " + audioYear;
                    }
                } else if (containsYear) {
                    shareText += audioYear;
                }
                shareText += ")";
            }
            // A URL follows after a space when hasUrl is true.
            if (audioItem.hasUrl()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            // Share the URI
            shareText = audioItem.url;
        }
        // Even empty text is wrapped, so the result is the listening-to string with an empty
        // argument in that case.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and sends its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may be -1 when no track is current; that value is sent as
                    // is.
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // While the service plays this playlist, previous and next go to the service;
                // otherwise they only move this playlist's selection and redraw the list, and
                // without a playlist a toast is shown.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing, so only move the selection in the list
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing, so only move the selection in the list
                    playlist.advance(Playlist.Trigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves the repeat mode along OFF, ONE_TRACK, ALL_TRACKS, then OFF
                // again, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The refresh item's action view is its spinner; expanding it shows progress. Without the item
     * yet, the flag makes onCreateOptionsMenu start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item is not there yet; start when the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared whether or not the item exists, so a deferred start is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play or pause button from the service. Everything
     * depends on the seek bar being found, and the controls are enabled only while the service
     * plays this playlist; otherwise the bar is disabled and the buttons stay as they were.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isCurrentPlaylistPlaying already requires a service, so the first check repeats part
            // of it.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped, which onStop
                    // and playTrack do on purpose.
                    if (trackTitleView == null) {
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
                    // Starts the once-a-second loop; the runnable stops re-posting itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        // Start updating the progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. A drag seeks only if this playlist is
                // still the service's at that moment, but the time label follows the drag in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons are switched only in this branch; a disabled bar leaves them as they
                // were.
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another playlist.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long updateTimeoutInMilliSeconds) {
        // Ask the Playlist Manager to load the saved playlist if it is not older than the timeout
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.action.LOAD", null, this,
                Audio360556_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360556_playlist.json");
        // The receiver of the intent interprets the age; callers here pass 86400000 (24 hours) or
        // 0.
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", updateTimeoutInMilliSeconds);
        startService(intent);
    }

    /**
     * Saves through the manager by setting its static current playlist before the SAVE intent, so
     * the manager writes this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.action.SAVE", null, this,
                Audio360556_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360556_playlist.json");
        Audio360556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause when both are found.
     */
    private void setPlayPauseVisibility(final boolean isPlaying) {
        // Pause is shown only if playing and the service's playlist is ours; for example, while
        // another activity's playlist plays, this screen shows play.
        boolean hidePlay = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Active shuffle gets the full text color, sequential the muted accent with the shuffle icon
     * reset.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                // SHUFFLE keeps the drawable the button already has and only changes its tint.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat-one icon marks ONE_TRACK; OFF and ALL_TRACKS share the repeat icon, told apart by
     * accent versus text color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary-color filter is replaced by the next line's filter, so the text
                    // color is what shows.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick presses replace the text instead of queueing toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and filled below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, and a missing view makes these setters do
     * nothing.
     */
    private void setTotalTimeText(final String totTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totTime);
        }
    }

    private void setCurrentTimeText(final String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * Stores the text in statusText before showing it, so it is saved in the Bundle and compared
     * against the no-track string even if the view is missing.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the service's path for
     * the name is checked on disk.
     */
    private boolean fileExistsInCache(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Forces the label visible after stopping, since the blink could stop while hidden; with no
     * label view nothing happens.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The blink timer alternates the time label while paused.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on
    private void inlineUpdatePlaylist(Playlist newPlaylist) {
        // Callers point playlist at the new playlist before calling, so the comparison below is
        // between the service's playlist and the new one. A service without a playlist gets the
        // new one directly, without player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static check called before the comparisons.
                Playlist.validate();
                // An equal playlist needs no index mapping.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A playlist that is not the same one means the service plays something else,
                    // and the new playlist is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while its item matches the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an object and then by URL.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // A not-found track leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes over the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset after every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body replaces the base class's behavior when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two results of SetRingtoneService; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Turns playlist manager results into the playlist field, the adapter and the service's
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // has the old one, and then the new one is handed over below.
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so they come from the stored preferences and
                // override the loaded values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio360556_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Apply the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The handover and adapter swap see the new playlist already stored in the
                    // field.
                    inlineUpdatePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back with the applied modes.
                    savePlaylist();
                    // This hands over even when inlineUpdatePlaylist returned early because the
                    // service played a different playlist.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking label.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved copy exists, so the manager is asked to expand the arrays; that answer
            // arrives as PLAYLIST_EXPANDED.
            if ("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The Playlist Manager has no saved copy, so have it build one
                expandPlaylist();
                return;
            }
            // Same swap as PLAYLIST_LOADED without the save, since the expansion saved already,
            // and the spinner stops even when no playlist came back.
            if ("com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio360556_PlaylistManager.getCurrentPlaylist();
                // A null playlist leaves the current one in place.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineUpdatePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Matches the spinner started by expandPlaylist or onCreate.
                stopRefreshAnimation();
                return;
            }
            // An ERROR action never equals SAVED, so this is just the ERROR case; a SAVED
            // broadcast ends with nothing done.
            if (!"com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brameria.laguendangstaruniapopuler.Audio360556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorState = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (errorState != null) {
                    // The status extra is parsed as a PlaylistStatus name; only an expansion error
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorState);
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
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without the service, isCurrentPlaylistPlaying is false and every broadcast is
            // ignored.
            if (!isCurrentPlaylistPlaying()) {
                // Ignore events that are not about this playlist
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.State name; the player type extra is read but
                // not used.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and clears the time to 0:00.
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play and blanks the title unless it already is
                    // the no-track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // A null status leaves the title as it was.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the frozen time label.
                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra reads as 0.
            if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // Empty text becomes the no-track string; a stopped player blanks any text unless the
            // status is already the no-track string.
            if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                // For example, with the player stopped and status "Song", new text "Next" is shown
                // as "".
                if (text != null && text.length() != 0) {
                    // A stopped player clears the status unless it already shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // A TRACK_CHANGED action fails the second test, so only ERROR reaches here, and a
            // message shows as the title.
            if (!"com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * the player state, off the UI thread; the result is a Boolean telling onPostExecute to redraw
     * the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's fields
         * through it.
         */
        Audio360556 activity;

        /**
         * A cancelled task leaves the list alone; a true result redraws it when the view still
         * exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs only with a playlist and a bound cache service. With the audio service it fixes
         * pins, requeues, stale play states and marks the playing track; without it only pins and
         * downloaded states are fixed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Each pass checks isCancelled so onStop's cancel ends the loop early.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the service known, playing states can be checked too.
                if (activity.audioService != null) {
                    // Is the current playlist being played?
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands in as the playing item
                    // for the comparisons below.
                    final AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
                        final AudioItem audioItem = activity.playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            boolean thisItemIsPlaying = audioItem.isSameAs(playingItem);
                            // Correct the cache state when the downloaded file has gone
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                // The record is read once and its status and pin flag are used for
                                // the decisions below.
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A pinned track whose file is missing, or with caching off, loses
                                // its pin; for example, a pinned track whose file was deleted is
                                // unpinned and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.fileExistsInCache(cacheItem.path))) {
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.fileExistsInCache(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Status as read before the updates above.
                                CacheItem.Status cacheState = cacheItem.status;
                                // With auto download on, a still queued downloadable non-live
                                // track is requested again.
                                if (autoQueueEnabled && cacheState == CacheItem.Status.QUEUED) {
                                    // Re-queue downloads that were queued
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !thisItemIsPlaying)) {
                                    // A track marked PLAYING or STREAMING that is not the one now
                                    // playing is marked STOPPED.
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mark the item that is being played
                            if (samePlaylist && thisItemIsPlaying) {
                                // The playing track is marked STREAMING or PLAYING by how the
                                // service plays it, or PAUSED when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused is
                                    // skipped without setting changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded files can be checked
                    final int trackCount = activity.playlist.size();
                    // Same pin and downloaded checks as above, with no player states.
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
                        final AudioItem audioItem = activity.playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A pinned track with its file and caching on needs no change and
                                // skips changed.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.fileExistsInCache(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(trackUrl, false);
                                } else {
                                    // Only downloaded records are checked among unpinned ones.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.fileExistsInCache(cacheItem.path)) {
                                        activity.audioCacheService.setPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed for onPostExecute, which unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Receives the information read from a live stream
    private static final class ItemLoadListener implements TrackInfoTask.Listener {
        /**
         * Remembers a stream whose info came back null, so the next request for that URL shows
         * title-only info without fetching again, then shows the result.
         */
        private final Audio360556 activity;
        private final AudioItem audioItem;

        ItemLoadListener(final Audio360556 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * lastBadHtml is set before showTrackInfo runs.
         */
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            if (info == null) {
                // Remember the stream whose information could not be read
                activity.lastBadHtml = audioItem.url;
            }
            activity.showTrackInfo(audioItem, info);
        }
    }

    // Receives the information read from a file
    private static final class ItemInfoListener implements TrackInfoTask.Listener {
        /**
         * Passes file and asset info, null included, to showTrackInfo without recording failures.
         */
        private final Audio360556 activity;
        private final AudioItem audioItem;

        ItemInfoListener(final Audio360556 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            activity.showTrackInfo(audioItem, info);
        }
    }

    // Shows the basic track info when the asset could not be opened
    private static final class ItemResetRunnable implements Runnable {
        /**
         * Posted when an asset cannot be opened, so the dialog still appears with the title and
         * description.
         */
        private final Audio360556 activity;
        private final AudioItem audioItem;

        ItemResetRunnable(final Audio360556 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(audioItem, TrackInfo.empty());
        }
    }

    // Closes the progress dialog when there is no item to get the info for
    private static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Posted through the handler when there is no item to fetch, closing the progress dialog.
         */
        private final Audio360556 activity;

        TrackInfoErrorRunnable(final Audio360556 activity) {
            this.activity = activity;
        }

        /**
         * removeDialog also discards the cached dialog, so the next showDialog(3) builds a fresh
         * one.
         */
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }
}
