package com.brameria.laguendangstaruniapopuler;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows one playlist of tracks, plays a tapped track through AudioService and looks a track's
 * info up through its helpers Audio360545$16…$19. An expandable playlist is loaded, expanded and
 * saved by Audio360545_PlaylistManager, which answers with local broadcasts.
 */
public class Audio360545 extends AndromoActivity implements AudioListAdapter.ClickListener,
        AudioListAdapter.ContextMenuCreator {

    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_GETTING_INFO = 3;
    private static final int GROUP_TRACK_INFO = 6;
    private static final String FILENAME = "Audio360545_playlist.json";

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
        return getString(R.string.Audio360545_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private RecyclerView trackList;
    private Playlist playlist;
    private boolean playlistExpandable;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();

    private AudioItem pendingTrack;
    private TrackInfoTask loadTask;
    private View trackInfoView;

    // Read and written by the track info helpers.
    volatile String errorMessage;
    boolean detailsReady;
    String title;
    String artist;
    String album;
    String genre;
    String notes;
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio360545_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // Expandable playlists come from the playlist manager; fixed ones are built here.
        if (!Audio360545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio360545_track_types,
                    R.array.Audio360545_track_files);
            if (playlistExpandable) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
            else {
                playlist = newPlaylistBuilder().fromResources(this,
                        R.array.Audio360545_track_files,
                        R.array.Audio360545_track_titles,
                        R.array.Audio360545_track_descriptions,
                        R.array.Audio360545_track_types).build();
                refreshTrackList();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent serviceIntent = new Intent("com.brameria.laguendangstaruniapopuler.audio.action.START", null, this, AudioService.class);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.PLAYER_TYPE", 0);
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status = Audio360545_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio360545_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /** The owner id, asset folder and source every playlist of this screen has. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio360545/playlist_827791_647284_360545";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.id = this.getClass().getName();
        return builder;
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(Audio360545_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio360545_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio360545_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio360545_PlaylistManager.class);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", FILENAME);
        Audio360545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(Audio360545_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(),
                Audio360545_PlaylistManager.class);
        Audio360545_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360545_track_files);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360545_track_titles);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360545_track_descriptions);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360545_track_types);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The first call creates the adapter, later calls only swap its playlist. */
    private void refreshTrackList() {
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360545));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (playlist == null || audioService == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        serviceIntent.putExtra("com.brameria.laguendangstaruniapopuler.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
        AudioItem item = (playlist != null) ? playlist.getItem(selectedIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the track index.
            menu.add(GROUP_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != GROUP_TRACK_INFO || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // The lookup starts when the waiting dialog is prepared.
        pendingTrack = item;
        showDialog(DIALOG_TRACK_GETTING_INFO);
        return true;
    }

    /** A stream's status came (null when it could not be read): dialog 2 shows it. */
    static void applyTrackInfo(final Audio360545 activity, final AudioItem item, final TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        loadTask = null;
        pendingTrack = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_GETTING_INFO);
                clearDetails(Audio360545.this);
                title = item.title;
                if (info != null && info != TrackInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        title = item.title + newline + newline + info.getSongTitle();
                    }
                    notes =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                }
                url = item.url;
                detailsReady = true;
                refreshDetailsView(Audio360545.this);
                showDialog(DIALOG_TRACK_INFO_ID);
            }
        });
    }

    /** Clears the previous track's info, so no earlier value stays in dialog 2. */
    static void clearDetails(Audio360545 activity) {
        activity.title = activity.artist = activity.album = activity.genre = "";
        activity.notes = activity.url = "";
    }

    /** Drops the kept dialog 2, so the next showDialog(2) builds its view afresh. */
    static void refreshDetailsView(Audio360545 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * Puts the details in dialog 2's view, the genre, notes (a stream's status) and url in the
     * sections of the layout's third to fifth headings; an empty section is hidden.
     */
    static void bindItemFields(Audio360545 activity) {
        activity.bindTrackInfo();
    }

    private void bindTrackInfo() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.file);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, genre);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, notes);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, url);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Any path but the URL of the last stream whose status could not be read. */
    private boolean isNewTrackInfo(String path) {
        return path != null && !path.equals(errorMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        detailsReady = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                detailsReady = false;
                            }
                        })
                        .setOnCancelListener(onCancel)
                        .create();
            case DIALOG_TRACK_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }
                        pendingTrack = null;
                        removeDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID && detailsReady) {
            bindTrackInfo();
        }
        else if (id == DIALOG_TRACK_GETTING_INFO) {
            // The lookup: a stream's status, or a bundled or remote file's tags.
            AudioItem item = pendingTrack;
            if (item == null) {
                handler.post(new Audio360545$19(this));
            }
            else if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.url)) {
                    TrackInfoFetchTask streamTask = new TrackInfoFetchTask(new Audio360545$16(this, item));
                    loadTask = streamTask;
                    streamTask.execute(item.url);
                }
                else {
                    showTrackInfo(item, TrackInfo.empty());
                }
            }
            else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio360545$17(this, item));
                loadTask = assetTask;
                try {
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                }
                catch (IOException e) {
                    loadTask = null;
                    pendingTrack = null;
                    handler.post(new Audio360545$18(this, item));
                }
            }
            else {
                MetadataTask metadataTask = new MetadataTask(new Audio360545$17(this, item));
                loadTask = metadataTask;
                metadataTask.execute(item.url);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The service gets this playlist when it has none; with the same one, all share it.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshTrackList();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedPlaylist = Audio360545_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    if (playlist != null) {
                        loadedPlaylist.repeatMode = playlist.repeatMode;
                        loadedPlaylist.shuffleMode = playlist.shuffleMode;
                    }
                    boolean isPlayingLocal = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(loadedPlaylist));
                    playlist = loadedPlaylist;
                    if (isPlayingLocal) {
                        audioService.setPlaylist(playlist);
                    }
                    refreshTrackList();
                }
            }
            else if ((Audio360545_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
        }
    }
}
