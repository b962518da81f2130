/*
 * Configures PlaylistScreen for one playlist like the other audio screens, but its dialog 2 shows
 * artist, album, genre, stream status and url rather than year and description. The constructor
 * names the resources, the overrides give PlaylistScreen this screen's manager calls and helpers,
 * and the static methods let those helpers clear, refresh and fill the fields held here.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.TextView;

/**
 * Shows one playlist of tracks, plays a tapped track through AudioService and looks a track's
 * info up through its helpers Audio360545_TrackInfoListener, _TrackDetailsCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable (PlaylistScreen does the steps). An expandable
 * playlist is loaded, expanded and saved by Audio360545_PlaylistManager.
 */
public class Audio360545 extends PlaylistScreen {

    // Read and written by its track-info helpers.
    volatile String lastBadHtml;
    /**
     * The fields dialog 2 shows; after clearDetails each holds an empty string, never null.
     */
    boolean showingTrackInfo;
    String title;
    String artist;
    String album;
    String genre;
    String streamStatus;
    String url;

    /**
     * Passes this playlist's title, its string arrays of track files, titles, descriptions and
     * types, the row layout, a playlist path and a json file name.
     */
    public Audio360545() {
        super(R.string.Audio360545_activity_title, R.array.Audio360545_track_files, R.array.Audio360545_track_titles,
                R.array.Audio360545_track_descriptions, R.array.Audio360545_track_types,
                R.layout.audio_list_row_audio360545, "Audio360545/playlist_827791_647284_360545",
                "Audio360545_playlist.json");
    }

    /**
     * The manager overrides forward to static calls on Audio360545_PlaylistManager, so every
     * instance of this screen sees the same current playlist.
     */
    @Override
    Class<?> managerClass() {
        return Audio360545_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio360545_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio360545_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio360545_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio360545_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio360545_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio360545_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A fresh helper is made per lookup and bound to this screen and the item, so a late result
     * still names the item it was started for.
     */
    @Override
    TrackInfoFetchTask.DownloadListener streamListener(AudioItem item) {
        return new Audio360545_TrackInfoListener(this, item);
    }

    @Override
    ItemInfoCallback detailsCallback(AudioItem item) {
        return new Audio360545_TrackDetailsCallback(this, item);
    }

    @Override
    Runnable unreadableFileRunnable(AudioItem item) {
        return new Audio360545_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable noTrackRunnable() {
        return new Audio360545_TrackInfoErrorRunnable(this);
    }

    @Override
    String lastFailedUrl() {
        // Returns the html the listener last saved for error code -3 or -1, or null if none has
        // been saved.
        return lastBadHtml;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    @Override
    void setStreamInfo(AudioItem item, String title, String status) {
        // Cleared first so artist, album and genre stay empty; the stream's title and status are
        // shown with the item's url rather than its description.
        clearDetails(this);
        this.title = title;
        streamStatus = status;
        url = item.url;
    }

    /** A stream's status came (null when it could not be read): dialog 2 shows it. */
    static void applyTrackInfo(Audio360545 activity, AudioItem item, TrackInfo info) {
        // Only forwards to onTrackInfoReady, so the listener reaches the screen through a static
        // call.
        activity.onTrackInfoReady(item, info);
    }

    /** Clears the previous track's info, so no earlier value stays in dialog 2. */
    static void clearDetails(Audio360545 activity) {
        // Chained assignment gives every field the same empty string, so no field is left null.
        activity.title = activity.artist = activity.album = activity.genre = "";
        activity.streamStatus = activity.url = "";
    }

    /** Drops the kept dialog 2, so the next showDialog(2) builds its view afresh. */
    static void refreshDetailsView(Audio360545 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** Puts the details in dialog 2's view. */
    static void bindItemFields(Audio360545 activity) {
        // Fills the existing view now; unlike refreshDetailsView it does not drop dialog 2.
        activity.updateTrackInfoViews();
    }

    /**
     * Puts the details in dialog 2's view, the genre, the stream status and url in the
     * sections of the layout's third to fifth headings; an empty section is hidden.
     */
    @Override
    void updateTrackInfoViews() {
        // Before dialog 2's view exists there is nothing to fill; the fields keep their values.
        if (trackInfoView == null) {
            return;
        }
        showTitle(title);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.file);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, genre);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, streamStatus);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, url);
    }
}
