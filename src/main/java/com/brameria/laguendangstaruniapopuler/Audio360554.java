/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it through AudioListAdapter
 * in a RecyclerView, and binds AudioService so the transport buttons, seek bar and title follow
 * playback. Commands leave as startService intents whose action strings the bound service
 * supplies, and state comes back as local broadcasts handled by receivers that onStart registers
 * and onStop removes. Expandable playlists load in the background through
 * Audio360554_PlaylistManager, whose broadcasts hand over the result through its static current
 * playlist. Track context menus reach ringtone, share, cache and track-info actions, and the sound
 * actions wait on write-settings and storage permissions, with the pending request kept in fields
 * across callbacks.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu callbacks, which is why refreshPlaylistView passes this three times to the
 * AudioListAdapter constructor.
 */
public class Audio360554 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ClickListener, AudioListAdapter.ContextMenuCreator
{
    private static boolean verbose = true;
    /**
     * Shared by every instance of the class; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker helper =
            new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch other than -1 received by onToolbarSwatchReady, which then becomes the
     * background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, recorded even when no title view exists. It is saved in
     * the instance state and compared with the no_track string to decide whether a stop or a new
     * now-playing text clears the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection. It is null until the first connection and again
     * after onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete actions in onContextItemSelected fall back to
     * startService intents aimed at AudioCacheService, while cancel and the rewind of a track that
     * is not playing do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its loops check isCancelled on every step, so they stop
     * early once the screen stops.
     */
    private CacheStateTask cacheSyncTask;
    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved, restored and reapplied by a posted
     * scrollTo when dialog 2 is prepared, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. Each of these fields is saved and restored under its own key, so the
     * dialog can be rebuilt after recreation without fetching again; a null or empty field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. A non-null value found in the saved state marks a
     * fetch that was under way, and makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch behind dialog 3. Cancelling that dialog or destroying the activity cancels
     * it, and onMetadataLoaded clears it when the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose URL equals this value skips the network fetch in onPrepareDialog and is
     * shown with TrackInfo.empty() instead. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the manager service.
     * It selects the background load in onCreate, the save in onStop and the status check in
     * onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection that sees both a playlist and
     * a service plays track 0; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by onCreateOptionsMenu while needRefreshAction holds, and null otherwise; its
     * expanded action view serves as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshIcon call made before refreshMenuItem existed, so onCreateOptionsMenu
     * can replay it; it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it, and onPrepareDialog fills
     * the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here. onServiceConnected may replace it with the service's own object and
     * PlaylistManagerReceiver with the manager's playlist, so code should read the field each time
     * rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared together with the cache service binding on disconnect.
     */
    private BackgroundTask cacheController;
    /**
     * View references filled lazily by their setters. seekBar and trackTitleText are dropped in
     * onStop so they are looked up again, and a null trackTitleText also makes updateSeekBar
     * refetch the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(com.brameria.laguendangstaruniapopuler.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string that onCreate puts on the toolbar.
        return getString(com.brameria.laguendangstaruniapopuler.R.string.Audio360554_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.brameria.laguendangstaruniapopuler.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the views, restores the saved fields, then chooses how the playlist arrives. If the
     * manager service is idle, an expandable playlist is requested from file in the background
     * while a plain one is built at once from four resource arrays; if the manager is already
     * loading or expanding, this instance only waits for its broadcast. The service binding and
     * the receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Needed before onStart registers the three receivers and before onStop unregisters them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.brameria.laguendangstaruniapopuler.R.string.Audio360554_activity_title);

        // The inflated controls keep the id from their own layout. A stub that inflates to null is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(com.brameria.laguendangstaruniapopuler.R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(com.brameria.laguendangstaruniapopuler.R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // The buttons live in the inflated music_controls layout, so they are looked up after the
        // stub inflates. Any of them may be missing from a layout, so a listener is attached only
        // to the buttons found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Not null-checked: the audio_main layout must contain R.id.recycler or the next call
        // throws a NullPointerException.
        recyclerView = (RecyclerView) findViewById(com.brameria.laguendangstaruniapopuler.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color has been chosen yet; AppInfo then supplies the accent color.
        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // Becomes true when the saved state held an item whose info was still being fetched.
        boolean flag = false;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Shows the saved title at once instead of waiting for a now-playing broadcast from
            // the service.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, meaning no track to start. The value is consumed by
            // whichever of refreshPlaylistView or onServiceConnected first sees both a playlist
            // and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A recreated activity must not start a second load while the manager service is still
        // loading or expanding the playlist.
        if (!Audio360554_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The result is kept in the field and saved, so later lifecycle steps know which path
            // was taken.
            playlistExpandable = Playlist.isExpandable(this, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_types, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long l;
                // Max age example: a restore with showingTrackInfo true, or with an info fetch
                // under way, passes 0; every other start passes 86400000 ms, which is 24 hours.
                if (showingTrackInfo || flag)
                    l = 0L;
                else l = 86400000L;
                loadPlaylistFile(l);
            } else
            {
                // The folder, the four resource arrays, the stored modes and the class-name id
                // match what expandPlaylist hands the manager, so both paths build comparable
                // playlists.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio360554/playlist_827791_647284_360554";
                playlistBuilder = playlistBuilder.fromResources(this, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_files, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_titles, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_descriptions, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_types);
                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // The list is shown at once, since this path needs no background work.
                refreshPlaylistView();
            }
        } else
        {
            // Only a fresh start recomputes the flags; after recreation the saved values are kept.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_types, com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_files);
            // Restores the busy indicator for an expansion that is still running.
            if (Audio360554_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(com.brameria.laguendangstaruniapopuler.R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdHelper.loadAd(this, adLayout);
        // The rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may yield null, in which case lastRotation stays -1.
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * toolbarColor -1 means derive normalColor as the contrast color of the toolbar theme's
     * primary color; any other value is used as given. The play, pause, previous and next icons
     * and the three texts take normalColor, while the shuffle and repeat indicators take
     * accentColor, a muted mix of the primary color and normalColor. With no toolbar_theme
     * attribute and toolbarColor -1, normalColor keeps its earlier value and accentColor copies
     * it.
     */
    private void applyThemeColors(int toolbarColor)
    {
        int i1;
        if (toolbarColor == -1)
        {
            int color;
            int theme = ThemeUtils.findAttr(this, com.brameria.laguendangstaruniapopuler.R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(this, theme);
                normalColor = ThemeUtils.getContrastColor(color);
            }
        } else
        {
            normalColor = toolbarColor;
        }
        // Default used when no toolbar theme is found; replaced below when one is.
        accentColor = normalColor;
        i1 = ThemeUtils.findAttr(this, com.brameria.laguendangstaruniapopuler.R.attr.toolbar_theme);
        if (i1 != 0)
        {
            i1 = ThemeUtils.getPrimaryColor(this, i1);
            accentColor = ThemeUtils.getMutedColor(i1, normalColor);
        }
        // Every view is looked up and null-checked, because the music controls may not have
        // inflated.
        ImageView icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.play);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.pause);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView label = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.track_title);
        if (label != null)
            label.setTextColor(normalColor);
        label = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.time_current);
        if (label != null)
            label.setTextColor(normalColor);
        icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.prev);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.next);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        label = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.time_total);
        if (label != null)
            label.setTextColor(normalColor);
    }

    /**
     * A swatch of -1 leaves the controls background as it is, but the text color is still applied,
     * and a swatchTextColor of -1 again falls back to the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchTextColor)
    {
        if (toolbarSwatch != -1)
        {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(com.brameria.laguendangstaruniapopuler.R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Lower-cases "Audio", so the result is "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Pairs with onStop: binds AudioService unless it is already bound or binding, registers the
     * service, ringtone and playlist manager receivers, each only when its field is null, and
     * refreshes the seek bar. The refresh may run before the connection completes; without a
     * service it only disables the bar, and onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start, so a changed preference takes effect after the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice; onStop clears it together with serviceBound.
            serviceBinding = true;
            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
            // Binding creates the service if needed.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // The five service actions the receiver handles; the default category is added so
            // intents that carry it still match the filter.
            IntentFilter audioServiceFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.brameria.laguendangstaruniapopuler.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            // The five manager answers that PlaylistManagerReceiver tells apart by action.
            IntentFilter playlistManagerFilter = new IntentFilter("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updateSeekBar();
    }

    /**
     * Runs only when returning from onStop. For expandable playlists the manager's status decides:
     * EXPANDED runs the expansion again, SAVED reloads the file with a 24-hour max age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio360554_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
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
        // Each pause persists the list scroll position and the playback cursor, which
        // refreshPlaylistView reads back.
        savePlaybackPreferences();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(com.brameria.laguendangstaruniapopuler.R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * The order is: hand the playlist to the manager for saving unless it is already saving or
     * expanding, cancel the cache task, unbind the service, remove all receivers, and drop the
     * title and seek bar views so the next start looks them up again. The busy indicator is
     * collapsed because, with the receiver gone, no expansion broadcast can reach this screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio360554_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags drop together so the next onStart binds again.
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Cancels an info fetch so its callback cannot post dialogs to a destroyed screen, and stops
     * the blink timer before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkHelper != null) blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate, so a change on one side must be made on the other.
     * The scroll offset is written only while dialog 2 is showing and its view exists; otherwise a
     * restore reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A shell playlist
     * carrying the folder, stored modes and class-name id is published through the manager's
     * static setter before the service starts, and the intent names the resource arrays and
     * filename and asks for a save after expanding. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the receiver then hides the busy indicator shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360554_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360554/playlist_827791_647284_360554";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio360554_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.brameria.laguendangstaruniapopuler.R.array.Audio360554_track_types);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360554_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    // Tras cargar el fichero de playlist forma la lista
    private void refreshPlaylistView()
    {
        // Playlist manager broadcasts can call this; without the list view there is nothing to
        // fill.
        if (recyclerView == null) return;

        AudioListAdapter audioListAdapter;

        // The first call creates the adapter; later calls only swap its playlist, so the view
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null)
        {
            audioListAdapter = new AudioListAdapter(this, this, this, playlist, com.brameria.laguendangstaruniapopuler.R.layout.audio_list_row_audio360554);
            recyclerView.setAdapter(audioListAdapter);
        } else
        {
            audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }
        // listIndex is written by savePlaybackPreferences into the activity's own preferences, not
        // into getPreferencesStore, and scrolls the list back to the last visible row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // Autoplay needs both a playlist and a service; if either is missing the request stays set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            Playlist playlist1;
            if (autoPlayTrack >= 0)
            {
                playlist1 = audioService.getPlaylist();
                boolean flag = playlist.isSameAs(playlist1);
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this same playlist,
                // nothing plays, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (autoPlayPending)
            {
                playlist1 = audioService.getPlaylist();
                boolean flag1 = playlist.isSameAs(playlist1);
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            } else
            {
                // Neither kind of autoplay was requested, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * -1 means not chosen yet; onCreate fills it from AppInfo.
     */
    int themeColor = -1;
    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int lastRotation = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The context menu group (1 to 3) and track position of a sound request waiting for a
     * permission; -1 in both means none is pending. They carry the request across the permission
     * dialog and the trip to the system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced by applyThemeColors during onCreate.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding is
     * true from a bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both the context menu entry and its handler, for ringtone,
     * notification sound, alarm sound and share respectively.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True keeps the share item in the options menu as an always-shown action; false removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Track requested by the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Built with the constructing thread's looper, which for an activity is the main thread, so
     * task callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the service with this screen once bound. A non-empty service playlist that
     * isSameAs ours is adopted, so its index and state carry over. An empty or missing one receives
     * ours. A different non-empty one is left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The cast relies on the binder being the app's ServiceBinder, which holds a reference to
        // the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We have bound to AudioService, extract reference to it
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Initialize UI
            updateSeekBar();
            // A service that is already paused makes the current time blink at once, as a Paused
            // broadcast would.
            if (audioService.getState() == AudioService.State.Paused)
                startBlinking();

            // Initialize audio service with playlist
            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and receives this
                // screen's list.
                if (playlist != null && playlist.size() != 0)
                {
                    // Adopting the service's object makes later isSameAs and index checks on this
                    // screen see the track the service is actually on.
                    if (Audio360554.this.playlist.isSameAs(playlist))
                    {
                        Audio360554.this.playlist = playlist;
                        // As at the other hand-over points, startIndex is reset to 0 and autoplay
                        // is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audioListAdapter != null)
                            audioListAdapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    audioService.setPlaylist(Audio360554.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launch intent wins over autoPlayPending; both requests
                // are cleared once one is served.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat indicators are redrawn from the stored modes.
            updateSwitchesAfterConnect();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the service is first switched to audio_cache.dat and then given
     * Audio360554_cache.dat to merge, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We have bound to AudioCacheService, extract reference to it
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio360554_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheController is dropped together with the binding.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * BlinkTimer runs this on each tick while playback is paused. Each tick applies blinkVisible
     * and then flips it: starting from false, the first tick hides the current time, the second
     * shows it, and so on; stopBlinking makes the time visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run updates the bar and the time text,
     * then reposts itself only if the service still plays, so a pause or stop ends the loop. After
     * onStop nulls seekBar the loop ends too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 means none is known.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos); // Intentional: pos is -1
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Routes by view id. Play, pause and stop go to the service with the actions it supplies;
     * without a service they do nothing. Previous and next go to the service only while it holds
     * this playlist, and otherwise move this playlist's cursor and redraw the rows. Shuffle
     * toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == com.brameria.laguendangstaruniapopuler.R.id.play) {
            if (audioService != null)
            {
                // Play always replaces the service playlist with this screen's before starting,
                // beginning at this playlist's current index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                // Example: with no playlist the intent asks for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.pause) {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                startService(new Intent(action, null, this, audioService.getClass()));
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.stop) {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.prev) {
            if (isPlaylistPlaying())
            {
                String action = audioService.getPreviousAction();
                startService(new Intent(action, null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                // Without playback on this playlist only the highlighted row moves; no audio
                // starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else
            {
                Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.next) {
            if (isPlaylistPlaying())
            {
                String action = audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else
            {
                Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
            boolean flag = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (flag)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.brameria.laguendangstaruniapopuler.R.string.audio_shuffle_is_on));
                return;
            } else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.brameria.laguendangstaruniapopuler.R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == com.brameria.laguendangstaruniapopuler.R.id.indicator_repeat) {
            // The cycle runs OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // each step with its own toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.brameria.laguendangstaruniapopuler.R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.brameria.laguendangstaruniapopuler.R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.brameria.laguendangstaruniapopuler.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator. Before the menu
     * exists the request is remembered in startProgressPending, and onCreateOptionsMenu replays
     * it.
     */
    private void showRefreshIcon() {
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

    /**
     * Clears any deferred request even when the menu item does not exist yet.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Playback state is not checked: a paused or stopped service still counts when its playlist
     * isSameAs this one.
     */
    private boolean isPlaylistPlaying()
    {
        // True only when the service's current playlist isSameAs the one shown here.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service holds this
     * playlist. With a track loaded it sets the range to the duration, shows position and total
     * time, and starts the one-second updater if playing; in every enabled case it installs the
     * drag listener and sets play or pause visibility.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.brameria.laguendangstaruniapopuler.R.id.seekbar);
        if (seekBar != null)
        {
            // The early return leaves the play and pause buttons as they are.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            }
            else
            {
                // Initialize seekBar range
                seekBar.setMax(audioService.getDuration());

                // The title is refetched only when the view reference was dropped, by onStop or
                // playTrack, so a fresher broadcast title is otherwise kept.
                if (trackTitleText == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Update progress and set timer only if playing
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows as 0:00.
                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here, so the updater's and broadcasts' setProgress calls
                    // do not seek; the seek is sent only while the service holds this playlist.
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { /* Ignore */ }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { /* Ignore */ }
            });
            // audioService is non-null here, since the null case returned above.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's cursor first, then checks that the adapter has an item at the index;
     * if not, or if no service is bound yet, nothing plays, though the cursor has already moved.
     * Otherwise the service receives this playlist and a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view reference makes updateSeekBar refetch the now-playing text.
            trackTitleText = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding with the play intent lets onServiceConnected refresh the seek bar once
                // the service answers.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // Connect will update the seek bar
            }
            else
            {
                updateSeekBar();
            }
            return;
        }
    }

    /**
     * A named store that holds REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
     * activity's private getPreferences store instead.
     */
    private SharedPreferences getPreferencesStore()
    {
        return getSharedPreferences("com.brameria.laguendangstaruniapopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the indicator, and stores the
     * enum name with commit, which writes synchronously. A null or empty toastMsg shows no toast,
     * which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Shuffles this playlist when SHUFFLE is chosen, then the service's. The service playlist is
     * shuffled only if its order differs from this one's or this one is null, so when both are the
     * same object, as after onServiceConnected adopts the service's list, it is not shuffled
     * twice. Switching to SEQUENTIAL only sets the mode; no earlier order is restored here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null)
            {
                playlist1.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.hasSameOrder(playlist) : true))
                    playlist1.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf returns a constant or throws, so an unknown
     * stored name raises IllegalArgumentException, and the fallback chain below runs only when no
     * preferences store is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in the
     * activity's private preferences. Example: when no row is fully visible the position is -1 and
     * 0 is stored instead. refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPreferences()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is either forced into the action bar or removed. The refresh item is kept only while
     * needRefreshAction holds: it is then captured in refreshMenuItem and a deferred busy
     * indicator is replayed; otherwise it is removed and the field nulled, so showRefreshIcon
     * defers again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.brameria.laguendangstaruniapopuler.R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(com.brameria.laguendangstaruniapopuler.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Share is forced into the action bar with its share icon.
                item.setIcon(com.brameria.laguendangstaruniapopuler.R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(com.brameria.laguendangstaruniapopuler.R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.brameria.laguendangstaruniapopuler.R.id.refresh);
            if (startProgressPending)
                showRefreshIcon();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.brameria.laguendangstaruniapopuler.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(com.brameria.laguendangstaruniapopuler.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem subItem = shuffleSubMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? com.brameria.laguendangstaruniapopuler.R.id.shuffle_mode_off : com.brameria.laguendangstaruniapopuler.R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(com.brameria.laguendangstaruniapopuler.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    // default shares the OFF case, so an unexpected mode checks repeat_mode_off.
                    default:
                    case OFF:
                        id = com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubItem = repeatSubMenu.findItem(id);
                if (repeatSubItem != null)
                    repeatSubItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also receives the item; the repeat entries count
        // as handled only when a playlist exists.
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Only shows the no_current_track message.
            case com.brameria.laguendangstaruniapopuler.R.id.goto_current_track:
                Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.refresh:
                {
                    // Preferences are saved before expanding, so the scroll position survives the
                    // rebuilt list.
                    savePlaybackPreferences();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.share:
                {
                    // Share text example: with the service on a track whose now-playing text is T
                    // and whose item has URL u, it becomes listening_to with T, then a space and
                    // u. Without a service track it uses this playlist's current item through
                    // buildNowPlayingText, and an empty result falls back to listening_to with the
                    // app name.
                    String s = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(this.getString(com.brameria.laguendangstaruniapopuler.R.string.no_track)))
                            s = this.getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, title);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl())
                        {
                            if (s.length() > 0)
                                s = s + " ";
                            s = s + audioItem.url;
                        }
                    } else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        s = buildNowPlayingText(audioItem);
                    }
                    if (s.length() == 0)
                        s = this.getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.brameria.laguendangstaruniapopuler.R.id.stop:
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                // Stop counts as handled even without a service.
                handled = true;
                break;
        }

        if (!handled)
        {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Group ids encode the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share) and the item id carries the position, which onContextItemSelected decodes. Invalid
     * positions get no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                contextMenu.setHeaderTitle(audioitem.title);
                contextMenu.add(6, position, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                contextMenu.add(1, position, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(2, position, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(3, position, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, position, 0, com.brameria.laguendangstaruniapopuler.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id the action; an id of -1 and unknown
        // groups go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
             return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (item.getGroupId()) {
            case 1: // Ringer Tone is selected
                if (ringtoneAllowed)
                {
                    // Sound actions first need write-settings access: with it the storage step
                    // runs now; without it a dialog offers the system settings screen, and
                    // onActivityResult resumes with the storage step.
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // Notification Sound is selected
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // Alarm Sound is selected
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: { // Share is selected
                    if (shareAllowed)
                    {
                       // Share builds its text from the chosen row's item, not from the track that
                       // is playing.
                       Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String s;
                                 String s0 = buildNowPlayingText(audioItem);
                                if (s0.length() != 0)
                                    s = s0;
                                else  s = this.getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else
                            {
                                Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
            // Download then play, for downloadable items that are not live streams: a PLAY intent
            // for this position, carrying the playlist id, manager prefix, title and a pending
            // intent that reloads the playlist file, is wrapped in a PendingIntent and passed to
            // the cache service as the autoplay intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem2 = playlist.getItem(position);
                    if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own nextId request code, so the two wrapped
                        // intents stay distinct instead of one replacing the other.
                        int j = NotificationIds.nextId();
                        Playlist playlist1 = playlist;
                        String s2 = audioitem2.title;
                        Intent intent4 = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.PLAY", null, this, AudioService.class);
                        intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", position);
                        intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_ID", playlist1.id);
                        intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio360554_PlaylistManager.getActionPrefix());
                        if (s2 != null && !s2.isEmpty())
                            intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.TITLE", s2);
                        Intent intent5 = Audio360554_PlaylistManager.createLoadIntent(this, "Audio360554_playlist.json");
                        intent4.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), intent5, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, j, intent4, 0);
                        if (pendingIntent != null)
                        {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioitem2.url, false, true, pendingIntent);
                            } else
                            {
                                Intent intent6 = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent6.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioitem2.url);
                                intent6.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", true);
                                intent6.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent6);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: like the previous group, but with AUTOPLAY false and no play
                // intent.
                if (playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(position);
                    if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem1.url);
                        }
                        else
                        {
                            Intent intent1 = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioitem1.url);
                            intent1.putExtra("com.brameria.laguendangstaruniapopuler.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case 14: {
                    // Groups 14 and 15 both start the track through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 16:
                // Pause applies only when this playlist is the service's and the position is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null)
                {
                    boolean flag = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (flag)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null)
                {
                    boolean flag1 = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (flag1)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind: for the playing track it seeks to 0 and clears the stored cache
                // progress; for any other track only the stored progress is cleared, which needs
                // the cache service. Rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean flag3 = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean flag4;
                    if (flag3)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        flag4 = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        flag4 = true;
                    } else
                    {
                        flag4 = false;
                    }
                    if (flag4)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete downloaded file is selected
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                    {
                        // Deletes through the bound cache service, or else through a DELETE intent
                        // to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioitem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brameria.laguendangstaruniapopuler.extra.FROM_URI", audioitem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6: // Track Info is selected
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                handled = false; // super.onContextItemSelected(); handles it.
                break;
        }

        if (!handled)
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * groupId is the context menu group (1 to 3) and position the track position. Both are kept in
     * fields because the permission result arrives later, in another callback.
     */
    private void requestStoragePermission(int groupId, int position) {
        // The pending fields are set first, so both the rationale dialog and
        // onRequestPermissionsResult can find the request.
        pendingPermissionType = groupId;
        pendingPermissionTrack = position;
        // This branch runs while storage access is not granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says one should be shown;
            // otherwise the system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String s = this.getString(com.brameria.laguendangstaruniapopuler.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                            default:
                                Audio360554.this.pendingPermissionType = -1;
                                Audio360554.this.pendingPermissionTrack = -1;
                                break;

                            // Any other button clears the pending request, like negative.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the group id, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio360554.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio360554.this.pendingPermissionType = -1;
                                Audio360554.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }

                };
                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio360554.this.pendingPermissionType = -1;
                        Audio360554.this.pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(s, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, groupId);
            }
        } else {
            // Already granted: the sound is set now and the pending request cleared. Groups
            // outside 1 to 3 do nothing.
            switch (groupId) {
                default:
                    break;
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      android.content.DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the context menu groups. Empty grantResults, as when the request is
     * interrupted, sets nothing. The pending fields are cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package with request code 50. The pending fields stay set on the positive path so
     * onActivityResult can continue; every other outcome clears them.
     */
    private void requestWriteSettingsPermission(int groupId, int position) {
        pendingPermissionType = groupId;
        pendingPermissionTrack = position;
        String message = getString(com.brameria.laguendangstaruniapopuler.R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brameria.laguendangstaruniapopuler"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }

        };
        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before Marshmallow, writing system settings needs no runtime grant.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || android.provider.Settings.System.canWrite(this);
    }

    /**
     * Callback from the info tasks. The pending fields are cleared at once, so cancelling the
     * progress dialog no longer cancels a finished task. The dialog work is posted to the handler
     * so it runs on the main thread: remove the progress dialog, fill the fields, reset the scroll
     * and show dialog 2.
     */
    void onMetadataLoaded(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post( new Runnable() {
                @Override
                public final void run()
                {
                    Audio360554.this.removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL. Example: with lastBadHtml null, any non-null URL counts as different.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs. Dialog 2 inflates a new trackInfoView each time it is created,
     * and its OK and cancel handlers clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running task and removes the dialog, so the next showDialog(3)
     * builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.brameria.laguendangstaruniapopuler.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.brameria.laguendangstaruniapopuler.R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;

            case 3: // Getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.brameria.laguendangstaruniapopuler.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the title and five optional sections, each
     * section's heading, rule and text shown only when its value is non-empty. For dialog 3 it
     * starts the fetch that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled once the dialog has been dismissed or before its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.title_text);
            if (titleText != null)
            {
                // An empty or null title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(com.brameria.laguendangstaruniapopuler.R.string.track_has_no_title));
            }
            View view = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_heading);
            View view3 = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_line);
            TextView valueText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if (valueText != null)
                {
                    valueText.setText(trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (view3 != null)
                    view3.setVisibility(View.GONE);
                if (valueText != null)
                    valueText.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_heading);
            view3 = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_line);
            valueText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if (valueText != null)
                {
                    valueText.setText(trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (view3 != null)
                    view3.setVisibility(View.GONE);
                if (valueText != null)
                    valueText.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_heading);
            view3 = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_line);
            valueText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if (valueText != null)
                {
                    valueText.setText(trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (view3 != null)
                    view3.setVisibility(View.GONE);
                if (valueText != null)
                    valueText.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_heading);
            view3 = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_line);
            valueText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if (valueText != null)
                {
                    valueText.setText(trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (view3 != null)
                    view3.setVisibility(View.GONE);
                if (valueText != null)
                    valueText.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_heading);
            view3 = trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_line);
            valueText = (TextView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
                if (view3 != null)
                    view3.setVisibility(View.VISIBLE);
                if (valueText != null)
                {
                    valueText.setText(trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is reapplied only when a description is shown.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.brameria.laguendangstaruniapopuler.R.id.scrollview);
                    if (scrollview != null)
                        scrollview.post( new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }

                        });
                }
            }
            else
            {
                if (view != null)
                    view.setVisibility(View.GONE);
                if (view3 != null)
                    view3.setVisibility(View.GONE);
                if (valueText != null)
                    valueText.setVisibility(View.GONE);
            }
        } else
        if (id == 3)
        {
            AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                final AudioItem item = audioitem;
                if (audioitem.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(item.url))
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(TrackInfo ti)
                            {
                                onMetadataLoaded(item, ti);
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                        // pendingTask is set before execute, so cancelling the progress dialog can
                        // reach the task.
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] {
                                item.url
                        });
                        return;
                    }
                    onMetadataLoaded(item, TrackInfo.empty());
                    return;
                }
                pendingItem = audioitem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoLoaded(TrackInfo ti)
                    {
                        onMetadataLoaded(item, ti);
                    }
                };
                if (audioitem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try
                    {
                        String s = audioitem.url;
                        // Asset path example: folder F and URL a.mp3 give F/a.mp3; with a null or
                        // empty folder the URL is used alone. Without a playlist this screen's
                        // fixed folder is used.
                        String s1 = playlist != null ? playlist.folder : "Audio360554/playlist_827791_647284_360554";
                        if (s1 != null && !"".equals(s1))
                            s = s1 + "/" + s;
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s)
                        });
                        return;
                    }
                    catch (IOException ioException)
                    {
                        ioException.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // Posted rather than run inline, so the progress dialog is removed only
                        // after this prepare call returns; dialog 2 then shows the item's own
                        // title and description with the other fields empty.
                        if (handler != null)
                            handler.post( new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    if (item != null)
                                    {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    } else
                                    {
                                        Toast.makeText(Audio360554.this, com.brameria.laguendangstaruniapopuler.R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
                                    }
                                }

                            });
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                pendingTask = metadataTask;
                metadataTask.execute(new String[] {
                        audioitem.url
                });
                return;
            }
            // No pending item: the progress dialog is removed and an error toast shown.
            if (handler != null)
                handler.post( new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio360554.this, com.brameria.laguendangstaruniapopuler.R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
                    }

                });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed and
        // a request is still pending, the storage step runs; otherwise the request is dropped. The
        // superclass sees every result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * soundType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. It must be one
     * of those, or getRingtoneTypeName throws on the error paths.
     */
    private void setAsRingtoneOrSound(int position, int soundType) {
        // Without mounted external storage no sound can be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Refuses with a toast when there is no playlist, the position has no item, the item
            // is a live stream, or a ringtone is asked for on a device without telephony.
            // Otherwise SetRingtoneService receives the item, the playlist folder and the sound
            // type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
            AudioItem audioitem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.brameria.laguendangstaruniapopuler.R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else
                {
                    Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, com.brameria.laguendangstaruniapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else
        {
            Toast.makeText(this, getString(com.brameria.laguendangstaruniapopuler.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType)
    {
        switch (soundType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.brameria.laguendangstaruniapopuler.R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.brameria.laguendangstaruniapopuler.R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(com.brameria.laguendangstaruniapopuler.R.string.alarm_sound);
        }
    }

    /**
     * Composes the share text inside the listening_to string. With a title, any album, artist and
     * year follow in parentheses in that order, then a space and the URL if the item has one.
     * Example: title T, album A, no artist, year Y and URL u give T (A, Y) u. Without a title the
     * URL alone is used; a null item, or one with neither, gives an empty insert.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem == null)
            return getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, s);

        String s1 = audioitem.title;
        if (s1 != null && s1.length() > 0) {
            String s4 = audioitem.album;
            String s5 = audioitem.artist;
            String s6 = audioitem.year;
            boolean hasAlbum = s4 != null && s4.length() > 0;
            boolean hasArtist = s5 != null && s5.length() > 0;
            boolean hasYear = s6 != null && s6.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                s1 = s1 + " (";
                if (hasAlbum) {
                    s1 = s1 + s4;
                    if (hasArtist)
                        s1 = s1 + ", " + s5;
                    if (hasYear)
                        s1 = s1 + ", " + s6;
                } else if (hasArtist) {
                    s1 = s1 + s5;
                    if (hasYear)
                        s1 = s1 + ", " + s6;
                } else if (hasYear) {
                    s1 = s1 + s6;
                }
                s1 = s1 + ")";
            }
            if (audioitem.hasUrl()) {
                if (s1.length() > 0)
                    s1 = s1 + " ";
                s1 = s1 + audioitem.url;
            }
            s = s1;
        } else {
            String s2 = audioitem.url;
            if (s2 != null && s2.length() > 0) {
                String s3 = audioitem.url;
                s = s3;
                return getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, s);
            }
        }
        return getString(com.brameria.laguendangstaruniapopuler.R.string.listening_to, s);
    }

    /**
     * Asks the manager service to load the playlist file, passing maxAge in milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the resources instead.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.LOAD", null, this, Audio360554_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360554_playlist.json");
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes this playlist through the manager's static setter before starting the SAVE action,
     * with the same filename the load uses.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.action.SAVE", null, this, Audio360554_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", "Audio360554_playlist.json");
        Audio360554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows, so
     * when both buttons exist exactly one is visible. The buttons are looked up lazily since the
     * controls may inflate late.
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is kept and its text replaced, so rapid mode toggles update a single message
     * instead of queueing several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // Each of these setters finds its view on first use and ignores calls while the view is
        // absent.
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so the title still reaches the
        // saved state.
        statusText = title;
        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * SEQUENTIAL and any unlisted mode use accentColor, the muted tint; SHUFFLE tints the same
     * icon with normalColor to mark it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            switch (mode)
            {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * OFF and unlisted modes use the plain repeat icon in accentColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both ending in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(com.brameria.laguendangstaruniapopuler.R.id.indicator_repeat);
        if (repeatIndicator != null)
            switch (mode)
            {
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.brameria.laguendangstaruniapopuler.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, com.brameria.laguendangstaruniapopuler.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The cache service maps the stored path to a file; the result is false without a service or
     * for a null or empty path.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    // Fills the track info fields from the item and the stream metadata
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        // TrackInfo.empty() is compared by reference, so only that exact object counts as no
        // metadata. Title example: item title Radio with song title Tune gives Radio, two line
        // separators, then Tune. The trackInfoShoutcast text lists online status, current and
        // unique listeners, peak, maximum and bitrate on five lines.
        if (trackInfo != null && trackInfo != TrackInfo.empty())
        {
            String s = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + s + s + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? com.brameria.laguendangstaruniapopuler.R.string.metadata_status_online
                            : com.brameria.laguendangstaruniapopuler.R.string.metadata_status_offline)).append(s)
                    .append(getString(com.brameria.laguendangstaruniapopuler.R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(s)
                    .append(getString(com.brameria.laguendangstaruniapopuler.R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(s)
                    .append(getString(com.brameria.laguendangstaruniapopuler.R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(s)
                    .append(getString(com.brameria.laguendangstaruniapopuler.R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared by this method; the description always comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the previous track's info, so no earlier value stays in dialog 2.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * New info starts scrolled to the top, as in onMetadataLoaded.
     */
    void updateTrackDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the kept dialog 2, so the next showDialog(2) builds its view afresh.
     */
    void refreshTrackInfoView()
    {
        removeDialog(2);
    }

    private void stopBlinking()
    {
        // A blink may have left the time hidden, so it is made visible again; nothing happens
        // until the time view has been found.
        if (blinkHelper != null && currentTimeText != null)
        {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Looks the bar up again if onStop dropped it.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(com.brameria.laguendangstaruniapopuler.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    // Hands the new playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new playlist to the field before calling, so playlist and newPlaylist
        // are the same object here and isEqualTo compares the service's list with the new one. A
        // service on another playlist is left alone. Otherwise the cursor is carried over: the
        // service list's index is kept if its item there is the service's current item, else the
        // current item is searched in the new list, first as an object, then by URL.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Example: the service list points at 3 but its current item is elsewhere; the
                    // item is searched in the new list and, if found at 5, the new list's cursor
                    // is set to 5. An index of -1 leaves the cursor alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads both modes back from the stored preferences and redraws their indicators.
     */
    private void updateSwitchesAfterConnect()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.brameria.laguendangstaruniapopuler.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.brameria.laguendangstaruniapopuler.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync the service and redraw the list and indicators; LOADED also saves,
     * refreshes the seek bar and restarts blinking for a paused service. NOT_LOADED falls back to
     * expanding, and ERROR hides the busy indicator when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded)
            {
                // Decided before the playlist is replaced: true only when a service exists and its
                // playlist is null or isSameAs the old one. Example: a service whose playlist is
                // not isSameAs the old one gives false, so this list is not forced onto it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio360554_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateSwitchesAfterConnect();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio360554_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateSwitchesAfterConnect();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIcon();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED needs no work.
            if (!"com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brameria.laguendangstaruniapopuler.Audio360554.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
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

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist, so playback of any other playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.brameria.laguendangstaruniapopuler.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.STATE");
                intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, so STATE_CHANGED
                // broadcasts must carry it.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing already shows pause and a zeroed position while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        // The title clears unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(com.brameria.laguendangstaruniapopuler.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.brameria.laguendangstaruniapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Example: stopped with a real title shown, a new non-empty text becomes an
                    // empty title; an empty or missing text always shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.brameria.laguendangstaruniapopuler.R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(com.brameria.laguendangstaruniapopuler.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR passes this test; TRACK_CHANGED has no handling here.
            if (!"com.brameria.laguendangstaruniapopuler.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameria.laguendangstaruniapopuler.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles cache records with this playlist off the main thread and returns whether any
     * record changed; onPostExecute then redraws the rows unless cancelled. activity must be
     * assigned before execute, since every step reads through it.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio360554 activity;

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service the play status of each record is reconciled too; without one
                // only pins and downloaded records are.
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.url;
                            boolean isCurrentItem = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A record flagged pinned loses that flag when caching is
                                    // off or its file no longer exists.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A downloaded, unpinned record becomes pinned if caching is
                                    // on and its file is present, and otherwise resets to NONE.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.audioCacheService.setPinned(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when auto-download is on; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track on this playlist becomes STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem.url);
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; in any other state the loop continues without
                            // marking a change.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < count && !isCancelled(); k++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(k);
                        if (audioitem2 != null)
                        {
                            String s1 = audioitem2.url;
                            if (activity.audioCacheService.isTracked(s1))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(s1);
                                if (cacheItem.pinned)
                                {
                                    // In this branch a pin whose file is still valid, or a record
                                    // that is not DOWNLOADED, leaves changed as it is.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        continue;
                                    activity.audioCacheService.setPinned(s1, false);
                                } else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.audioCacheService.setPinned(s1, true);
                                    else
                                        activity.audioCacheService.setStatus(s1, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
