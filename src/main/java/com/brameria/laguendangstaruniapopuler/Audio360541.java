/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while loading, expanding and saving the playlist through
 * Audio360541_PlaylistManager requests that answer with local broadcasts. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service and manager results
 * are handled only while the activity is started. The playlist field is replaced whenever the
 * manager reports a loaded or expanded playlist, then handed to the service by
 * syncServicePlaylist. Row context menus show track info fetched by background tasks, set a track
 * as a phone sound after a settings-then-storage permission chain, share a track, and act on the
 * audio cache.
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

public class Audio360541 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator {

    /* Package */  int sourceIndex = -1;
    private static boolean defaultEnabled = true;
    /**
     * Group id of a sound action waiting on a permission, paired with pendingPermissionValue,
     * which holds the playlist position; both hold -1 when nothing waits, and every deny, cancel
     * or permission-result path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the visible message
     * instead of queuing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarBackgroundColor;
    /**
     * Tint for play, pause, prev, next and the time and title text; accentColor below tints the
     * shuffle and repeat indicators in their inactive state. applyColorTheme recomputes both.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu; each is checked when the menu is built and again
     * when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; the runnable flips it after every
     * tick, so the current-time label alternates between visible and invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled from the binder in serviceConnection.onServiceConnected and cleared in onDestroy; it
     * is null before the first connection, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. Where it is null, download and delete fall back to starting
     * AudioCacheService with an intent, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Content view of track info dialog 2: inflated in onCreateDialog, filled in onPrepareDialog,
     * and read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /* Package */ AudioItem pendingAudioItem;
    /* Package */ TrackInfoTask trackInfoTask;
    /* Package */ volatile String lastHtml;
    /**
     * True when the track types need the playlist manager to build the playlist; the list then
     * comes from load or expand broadcasts rather than straight from resources. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or onServiceConnected that finds both a playlist and the
     * service starts track 0; onCreate resets it to false.
     */
    private boolean startPlaylistPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Shared by refreshAdapter, which scrolls it to the saved row, and savePlaybackState, which
     * reads the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when the action was
     * removed; startRefreshAnimation then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /* Package */ boolean showingTrackInfo;

    // track info fields
    /* Package */ String trackInfoTitle;
    /* Package */ String trackInfoAlbum;
    /* Package */ String trackInfoArtist;
    /* Package */ String trackInfoYear;
    /* Package */ String trackInfoShoutcast;
    /* Package */ String trackInfoDescription;
    /* Package */ int trackInfoScrollY;

    // playlist
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private BackgroundTask pendingLoader;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. The first refreshAdapter or
     * onServiceConnected that sees both a playlist and the service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return Audio360541.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio360541.this.getString(R.string.Audio360541_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360541_activity_title);

        // The transport controls live in a ViewStub; NO_ID keeps the inflated root's own id
        // instead of overriding it, and a null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // each lookup runs only while its field is null, and every control found sends its clicks
        // to onClick, which switches on the view id.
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
        // Prev, next and the two mode indicators are not cached; each is wired only if the layout
        // contains it.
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
        // Used without a null check, so the audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppInfo.getAccentColor(this);
        }

        // True when the track info dialog was showing or a metadata fetch was in flight before
        // recreation; it selects the maximum age passed to loadPlaylist below.
        boolean trackInfoPending;

        // Keys match those written in onSaveInstanceState; a non-null GettingTrackInfo item alone
        // is enough to mark a fetch as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml  = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed back into the title view straight away, before any
            // service data arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack chooses a row to start once the playlist and the service are both ready;
        // -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaylistPending = false;
        // With no load or expand in flight, the activity decides how to get its playlist: an
        // expandable one is requested from the manager, any other is built synchronously from the
        // resource arrays and shown at once.
        if (!Audio360541_PlaylistManager.isLoadingOrExpanding(this)) {
            // No pending playlist load or expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360541_track_types, R.array.Audio360541_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no track info pending passes 86400000 ms, so a saved
                // playlist up to 24 hours old is accepted; with track info showing or pending, 0
                // is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Same folder, source, modes and id as expandPlaylist sets, so playlists from both
                // paths share one id; the folder also prefixes asset paths in onPrepareDialog and
                // is sent to SetRingtoneService.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio360541/playlist_827791_647284_360541";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio360541_track_files,
                        R.array.Audio360541_track_titles,
                        R.array.Audio360541_track_descriptions,
                        R.array.Audio360541_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                // Modes come from the named preferences file, so a rebuilt playlist keeps the last
                // stored shuffle and repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // A playlist load or expand is pending.
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here; after recreation the restored
                // flags stand. The running load or expand reports its result through
                // PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360541_track_types,
                        R.array.Audio360541_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps the refresh animation going; startRefreshAnimation
            // defers it if the menu does not exist yet.
            if (Audio360541_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * A color of -1 derives themeColor as the contrast colour of the toolbar theme's primary
     * colour; any other value is used as given. accentColor then becomes a muted blend of that
     * primary colour and themeColor, or stays themeColor when no toolbar theme attribute is found.
     * Callers pass -1 only to request derivation.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }

        // The indicator tints set below are later overwritten by updateShuffleIcon and
        // updateRepeatIcon according to the current modes.
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.findAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), themeColor);
        }


        // themeColor goes to the main transport buttons and text, accentColor to the shuffle and
        // repeat indicators; each view is tinted only if present.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch and leaves the controls' background unchanged; the
        // foreground is passed through, where -1 again means derive from the theme.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and the result arrives in serviceConnection.onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            // Actions AudioServiceReceiver switches on; the category matches the filters of the
            // other two receivers.
            IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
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
            // SetRingtoneService reports success or failure on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies to the load, save and expand requests sent to Audio360541_PlaylistManager.
            IntentFilter intentFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not yet connected this leaves the seek bar disabled;
        // onServiceConnected calls it again once live data exists.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are re-checked on restart: an EXPANDED status runs the expansion
        // again and returns, and a SAVED status reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio360541_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

        // Stores the scroll row and playback position on every pause, so a later refreshAdapter
        // can restore the row.
        savePlaybackState();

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

        // savePlaylist hands the current playlist object to the manager, which writes it to
        // Audio360541_playlist.json.
        if (playlistExpandable && !Audio360541_PlaylistManager.isLoadingOrExpanding(this)) {
            // Don't save the old playlist while a new one is pending.
            savePlaylist();
        }

        // Cancelled with interruption allowed so a reconciliation pass does not keep running after
        // the activity stops.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // serviceBinding is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Dropping these cached views makes setTrackTitle and refreshPlaybackUi look them up
        // again; a null trackTitleView also makes refreshPlaybackUi refill the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Any running metadata fetch is cancelled and the pending item dropped before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        // Stopped so the blink runnable no longer toggles the time label.
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is in flight, because onCreate treats the key's presence as a
        // pending fetch.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred-animation and menu flags are saved so the refresh action and its animation
        // survive recreation.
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
     * Registers a bare playlist carrying only folder, source, modes and id as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays, naming
     * Audio360541_playlist.json as the file and setting SAVE_AFTER_EXPANDING. The refresh
     * animation started here runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio360541_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360541/playlist_827791_647284_360541";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio360541_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360541_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360541_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360541_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360541_track_types);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360541_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the row saved by savePlaybackState. With both a playlist and the service present it also
     * starts a pending auto-play: autoPlayTrack first, else track 0 when startPlaylistPending is
     * set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio360541));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file, separate from getPrefs, and
        // holds the listIndex written in savePlaybackState; a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on another playlist; a
                // paused session of this same playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing started, so an auto-play request fires at most once.
                autoPlayTrack = -1;
            } else if (startPlaylistPending) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending here, so startPlaylistPending is already false.
                return;
            }
            startPlaylistPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Plays a single track.
    private void playTrack(int position) {
        // The playlist's current index moves before the adapter lookup, so the row is marked even
        // when no service is connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at this position nothing is
        // played.
        AudioItem selectedItem = (adapter == null) ? null : adapter.getItem(position);
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            // The service receives this activity's playlist on every play, replacing whatever it
            // held before.
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoPlay false make the track start from the beginning, not
            // from a saved position.
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);
            // Playback starts through an intent carrying the service's play action and
            // TRACK_INDEX; binding alone does not start a track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next refreshPlaybackUi take the title from
            // the service.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind and onServiceConnected refreshes
            // the UI; with one, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences, its name is not
     * tied to this activity, so any component opening the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist and the indicator, then persists
     * it. A null or empty message shows no toast, which is how the options menu paths call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it for SHUFFLE; SEQUENTIAL only
     * changes the mode field here. The service's playlist is shuffled only when hasSameOrder
     * reports it differs from the activity's, or when the activity has none, so a list already
     * matching in order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist == null) ? true : !servicePlaylist.hasSameOrder(playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * getString returns the OFF default when the key is missing, so with a preferences object the
     * mode is never null and the fallbacks below run only if getPrefs returned null. A stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Without a layout manager nothing is saved at all.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, for example with an empty list or no fully visible row, is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        // The player state name and current index are stored only when a playlist exists.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set; an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked submenu entries follow the stored
        // modes; any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any other repeat mode fall through to the off entry.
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row before expanding the playlist again from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise they pass to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // With a service track, the text is the now-playing text wrapped in listening_to, then
            // the item's URL. Example: text "Song" and URL u give getString(listening_to, "Song")
            // + " " + u. An empty or no_track text is dropped, leaving only the URL.
            case R.id.share:
                String shareTitle;
                shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    shareTitle = audioService.getNowPlayingText();
                    if (shareTitle == null || shareTitle.length() == 0 ||
                            shareTitle.equals(getString(R.string.no_track))) {
                        shareTitle = "";
                    } else {
                        shareTitle = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a service track, the activity playlist's current item, when one is
                    // selected, is described by buildShareText.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareTitle = buildShareText(currentItem);
                    }
                }
                // If nothing produced text, the app name from AppInfo fills the listening_to
                // message.
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                handled = true;
                break;
            // Sends the service's stop action; reported as handled even when no service is
            // connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its playlist isSameAs this activity's; transport
     * buttons, the seek bar and AudioServiceReceiver act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Context menu group ids: the group chooses the action, while the item id carries the playlist
     * position. Ids 1 to 3 double as permission request codes in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_NOW_GROUP_ID = 14;
    private static final int ADD_TO_NOW_PLAYING_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESTART_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Builds a row's context menu; no playlist or an out-of-range position yields no entries.
     * Every entry uses the position as its item id so onContextItemSelected can find the row.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Build for pressed item
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A missing item still gets a generic header but no track info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the switch and a phone radio, since canSetRingtone is
        // false on devices whose phone type is none.
        if (ringtoneEnabled && canSetRingtone()) {
            menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateTrackContextMenu; -1 goes straight
        // to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is a two-step dialog: dialog 3 shows progress while onPrepareDialog starts a
        // fetch for pendingAudioItem, and onMetadataReady swaps it for dialog 2.
        if (groupId == INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound needs write-settings access first, then storage access; when
            // settings are already writable the chain jumps to the storage step, otherwise
            // onActivityResult resumes it after the settings screen.
            case RINGTONE_GROUP_ID:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(RINGTONE_GROUP_ID, position);
                } else {
                    requestSettingsPermission(RINGTONE_GROUP_ID, position);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (!notificationSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(NOTIFICATION_SOUND_GROUP_ID, position);
                } else {
                    requestSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, position);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (!alarmSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(ALARM_SOUND_GROUP_ID, position);
                } else {
                    requestSettingsPermission(ALARM_SOUND_GROUP_ID, position);
                }
                break;
            // Shares one row's text, falling back to the app name when buildShareText returns an
            // empty string; a missing item or playlist shows an error toast.
            case SHARE_GROUP_ID: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Skips missing, non-downloadable and live-stream items. It builds a play intent for
            // AudioService naming the track, playlist id, manager prefix and title, plus a
            // PendingIntent that loads Audio360541_playlist.json, and passes the wrapped play
            // intent to the cache download as its auto-play intent.
            case DOWNLOAD_AND_PLAY_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || (audioItem.type.isLiveStream())) {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code from NotificationIds.nextId, so
                    // it does not match and reuse an earlier PendingIntent for the same service.
                    int pendingId = NotificationIds.nextId();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360541_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio360541_PlaylistManager.createLoadIntent(this, "Audio360541_playlist.json");
                    playIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent carrying the URL and the auto-play intent as
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Plain download: same filters as above, with AUTOPLAY false on the intent path.
            case DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    } else {
                        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CANCEL_DOWNLOAD_GROUP_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            }
            // Both play entries start the chosen track from its beginning through playTrack.
            case PLAY_NOW_GROUP_ID:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ADD_TO_NOW_PLAYING_GROUP_ID:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise the entry does nothing.
            case PAUSE_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart seeks the service to 0 when the row is the current track of the playing
            // playlist, and resets the cached progress for the row's URL to 0 whenever the cache
            // service is bound; the adapter redraws after either change.
            case RESTART_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, directly through the bound cache service or through a
            // DELETE intent to AudioCacheService.
            case DELETE_DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.url);
                    } else {
                        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their feature switch made them do nothing.
        return true;
    }

    /**
     * Remembers the action and position, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound
     * is set at once and the pending pair cleared; if not, the request goes out with type as its
     * request code, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult completes it.
     */
    private void requestStoragePermission(int type, int value) {
        pendingPermissionType = type;
        pendingPermissionValue = value;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingPermissionType still equals type here, so
                                    // onRequestPermissionsResult maps the request code back to the
                                    // same sound type.
                                    ActivityCompat.requestPermissions(Audio360541.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                // Cancel, or any other button, drops the pending action.
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionValue = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Maps the menu group to a RingtoneManager type; unknown groups set nothing but still
            // clear the pending pair.
            switch (type) {
                case RINGTONE_GROUP_ID:
                    setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP_ID:
                    setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                // Empty results mean the request was interrupted, so nothing is set; the stored
                // pendingPermissionValue, not a parameter, chooses the track.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed on to the base class.
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package; request code 50
     * brings the answer back to onActivityResult, which checks canWriteSettings again.
     */
    private void requestSettingsPermission(int type, int value) {
        pendingPermissionType = type;
        pendingPermissionValue = value;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionValue = -1;
                }
            });
    }

    // Call before setting ringtone or notification sound
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
        // install time, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from a metadata task callback; it clears the fetch state at once, then posts to the
     * main-thread handler to replace progress dialog 3 with a freshly filled dialog 2.
     */
    void onMetadataReady(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio360541.this.removeDialog(3);
                    // TrackInfo.empty() is compared by reference, the same value onPrepareDialog
                    // passes for a stream it does not re-query. A non-zero online value is shown
                    // as online.
                    if (info != null && info != TrackInfo.empty()) {
                        // Example: item title "Live" and song title "Tune" give "Live", a blank
                        // line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own string
                        // resource.
                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so dialog 2 hides those rows; the
                    // description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    Audio360541.this.showDialog(2);
                    isNewTrack(item.url);
                }
            });
        }
    }

    /**
     * True when path is non-null and differs from lastHtml; a null path counts as not new, so
     * onPrepareDialog shows empty info instead of fetching.
     */
    private boolean isNewTrack(String path) {
        return path != null && !path.equals(lastHtml);
    }

    /**
     * Clears the previous track's info, so no earlier value stays in dialog 2.
     */
    static void resetTrackInfo(Audio360541 activity) {
        // Empty strings make onPrepareDialog hide every optional row and show the no-title text.
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = "";
        activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /**
     * New info starts scrolled to the top, as in onMetadataReady.
     */
    static void refreshTrackInfoText(Audio360541 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
     */
    static void updateTrackInfoLayout(Audio360541 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 inflates a new trackInfoView each time it is created; showDialog reuses the
            // dialog until removeDialog(2), so trackInfoView always belongs to the dialog created
            // last.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no
                        // longer records the dialog as showing.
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
                return trackInfoDialog;
            // Progress dialog shown while metadata loads; cancelling it while a fetch runs stops
            // the task and removes the dialog, so the next request builds it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                               if (trackInfoTask != null) {
                                   trackInfoTask.cancel(true);
                                   trackInfoTask = null;
                                   pendingAudioItem = null;
                                   removeDialog(3);
                               }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the shared view from the trackInfo fields;
     * for dialog 3 it starts the fetch that ends in onMetadataReady.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section, artist, album, year, stream status and description, has a
                // heading, a divider and a text view; all three are hidden for a null or empty
                // string and shown with the text otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    // artist is available
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    // album is available
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    // year is available
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Shoutcast metadata is available
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    // description is available
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; the
                        // offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == 3) {
            // Post operation to get and show track info.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams fetch new info only for a URL that isNewTrack accepts; otherwise
                // empty info goes straight to onMetadataReady, which shows the title with no
                // stream section.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrack(audioItem.url)) {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                onMetadataReady(audioItem, info);
                            }
                        };
                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    onMetadataReady(audioItem, TrackInfo.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        onMetadataReady(audioItem, info);
                    }
                };
                // Assets are opened by path: folder "F" and URL "a.mp3" give "F/a.mp3", while an
                // empty or null folder leaves just "a.mp3". With no playlist the default folder
                // from onCreate is used.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.url;
                        String folder = playlist != null ? playlist.folder : "Audio360541/playlist_827791_647284_360541";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio360541.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read by MetadataTask from its URL.
                MetadataTask metadataTask = new MetadataTask(callback);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.url});
                return;
            }
            // No pending item to fetch, so the progress dialog is removed from a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio360541.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code from requestSettingsPermission. If settings became writable
            // and an action is pending, the chain continues to the storage step; otherwise the
            // pending action is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionValue);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No telephony manager counts as able; PHONE_TYPE_NONE, a device without a phone radio, cannot
     * set a ringtone.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage and a valid, non-streaming item; a ringtone also needs a
     * phone radio, while notification and alarm sounds do not. On success SetRingtoneService
     * receives the item, the playlist folder and the type, and answers through
     * SetRingtoneReceiver; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have labels; any other type
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Title plus any of album, artist and year in parentheses, then the URL; with no title, just
     * the URL. Example: title "T", album "A", no artist, year "Y" and URL u give "T (A, Y) u". The
     * result is always wrapped in listening_to, even for an empty string.
     */
    private String buildShareText(AudioItem currentItem) {
        String str = "";
        if (currentItem != null) {
            String currentTitle = currentItem.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                str = currentTitle;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean showingAlbum = (album != null && album.length() > 0);
                boolean showingArtist = (artist != null && artist.length() > 0);
                boolean showingYear = (year != null && year.length() > 0);
                if (showingAlbum || showingArtist || showingYear) {
                    str += " (";
                    if (showingAlbum) {
                        str += album;
                        if (showingArtist) {
                            str += ", " + artist;
                            if (showingYear) {
                                str += ", " + year;
                            }
                        } else if (showingYear) {
                            str += ", " + year;
                        }
                    } else if (showingArtist) {
                        str += artist;
                        if (showingYear) {
                            str += ", " + year;
                        }
                    } else if (showingYear) {
                        str += year;
                    }
                    str += ")";
                }
                if (currentItem.hasUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += currentItem.url;
                }
            } else {
                String currentUri = currentItem.url;
                if (currentUri != null && currentUri.length() > 0) {
                    str = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    // View.OnClickListener implementation
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each case matches a control wired in onCreate.
        switch (v.getId()) {
            case R.id.prev:
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the activity playlist's cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio360541.this, audioService.getClass()));
                } else {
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio360541.this, audioService.getClass()));
                } else {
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
                break;
            // Play hands over the playlist and starts its current index, or 0 without a playlist;
            // unlike playTrack it does not change the service's auto-play setting.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio360541.this, audioService.getClass());
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", (playlist == null)
                            ? 0
                            : playlist.getCurrentIndex());
                    intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio360541.this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio360541.this, audioService.getClass()));
                }
                break;
            // Toggles between the two shuffle modes and announces the new one.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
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
                break;
        }
    }

    /**
     * Expands the refresh item's action view; without the item the request waits in
     * startProgressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. It stays disabled unless the
     * service plays this playlist; then it takes the duration, the position and, if the title view
     * was dropped, the title from the service, and restarts the once-per-second progress loop
     * while playing.
     */
    private void refreshPlaybackUi() {
        // Refresh the seek bar, the time labels, the track title and the play/pause buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known and is shown as 0:00.
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTime(TimeFormat.format(value));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater re-posts itself only while playing; this call restarts the
                    // loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each refresh; only user drags seek, and only while the service
                // plays this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio360541_playlist.json, passing maxAge in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.LOAD",
                null, this, Audio360541_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360541_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist object reaches the manager through the static setter; the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.SAVE",
                null, this, Audio360541_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME",
                "Audio360541_playlist.json");
        Audio360541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the accent tint; SHUFFLE keeps the current
     * drawable and uses the theme tint, so the active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    imageButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the theme tint, OFF
     * and any other mode with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    imageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; one Toast is reused and only its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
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

    /**
     * The view is looked up lazily and cached; a missing view leaves the text unset.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is stored even without a view, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as mapped by the cache
     * service, exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Restores the label to visible, since a blink may have left it hidden; needs both the timer
     * and the label.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist before calling. A service with no playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before isEqualTo.
                Playlist.validate();
                // This compares the service's list with the new one; when they differ and the
                // service's list is not the same playlist, the service keeps what it is playing.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index unless it is -1 or no longer holds the
                    // service's current item; then that item is searched in the new list, first as
                    // an item and then by URL. Example: the playing item moved from index 4 to 6,
                    // so 6 becomes current.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            position = newPlaylist.indexOf(playerItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's player state before replacing the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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

    @Override
    protected void onUserLeaveHint() {
    }

    private static final int SEEKBAR_UPDATE_INTERVAL = 1000; // milliseconds

    private String statusText; // Current track
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Runnable ticked by BlinkTimer; startBlinking runs it while the service is paused, and
     * stopBlinking stops it and shows the label again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Seek bar update runnable
    private Runnable progressUpdater = new Runnable() {
        // Reads the position once per tick, showing 0:00 for -1. It re-posts itself only while
        // playing, so the loop ends on pause or stop until refreshPlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int value = audioService.getPosition();
            if (value != -1) {
                seekBar.setProgress(value);
                setCurrentTime(TimeFormat.format(value));
            } else {
                seekBar.setProgress(value);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Repeat only if still playing.
                seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Binding callback for AudioService, reconciling the service's playlist with the activity's
     * once the service is available.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update all UI elements based on data from service
            refreshPlaybackUi();

            // A paused service starts the blinking time label straight away.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    // Player does not have a playlist, so copy this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one object and the adapter reads the service's current track.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Activity has a new version of same playlist.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending auto-play requests run here when refreshAdapter could not run them
                // before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistPending = false;
                } else if (startPlaylistPending) {
                    playTrack(0);
                    startPlaylistPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache to the shared audio_cache.dat and merges this activity's own
            // cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Receives broadcasts from the SetRingtoneService.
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
     * Handles replies from Audio360541_PlaylistManager: LOADED and EXPANDED install the manager's
     * playlist with the stored modes and sync it to the service, NOT_LOADED starts an expansion,
     * SAVED is ignored, and ERROR reads a status extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist changes: true if the service has no playlist or
                // holds the same one as the old list, false with no service or a different
                // playlist.
                boolean isPlayerPlaylistCurrent = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayerPlaylistCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio360541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // If the service was on the old list it now gets the new one.
                    if (isPlayerPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayerPlaylistCurrent = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayerPlaylistCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio360541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isPlayerPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation started by expandPlaylist even when no playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes anything, by ending the refresh animation.
                String status = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // This receiver only communicates with AudioService when
                // that service is playing this activity's playlist.
                return;
            }

            // The STATE extra must name an AudioService.State constant; a missing or unknown value
            // makes valueOf throw.
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Player has changed state.
                String newState = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(newState);

                switch (state) {
                    // Preparing shows the pause button, the new title and a zeroed position, and
                    // stops any blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar !=  null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the seek bar, shows play, and clears the title unless it
                    // already shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Current track
                        }
                        break;
                    }
                    // Playing refreshes the whole bar, which also restarts the progress loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Notify the list adapter to refresh the current track indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes no_track; while stopped, a non-empty text becomes an empty
                // title if a real title is currently shown.
                String title = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles audio cache entries with the playlist in the background. It reads the activity
     * field, which must be assigned before execute, and returns whether any entry changed so
     * onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object,Object,Object> {
        Audio360541 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service connected, status also follows playback: only the service's
                // current item in this playlist is set to PLAYING, STREAMING or PAUSED, and it is
                // compared against AudioItem.empty() when the service plays another playlist.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Cancellation is checked before each item, so a cancelled pass stops early.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Pinned entries lose the pin when caching is off or the file is gone;
                        // downloaded unpinned entries are pinned when the file is available and
                        // reset to NONE otherwise.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!(enabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (enabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries download when auto-download is on; PLAYING or
                            // STREAMING entries that are not the current item are marked STOPPED.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (enabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (enabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) result);
            if (isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
