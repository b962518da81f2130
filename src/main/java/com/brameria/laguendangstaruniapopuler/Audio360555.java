/*
 * Sets up PlaylistScreen for one playlist. The constructor passes the title, the track arrays, a
 * row layout, a path and a JSON file name. The overrides send playlist work to
 * Audio360555_PlaylistManager and track info work to helper objects. The helpers fill the track
 * info fields, and updateTrackInfoViews then writes them into dialog 2's view, doing nothing while
 * that view does not exist.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Shows one playlist of tracks, plays a tapped track through AudioService and looks a track's
 * info up through its helpers TrackInfoDownloadListener, ItemInfoLoadCallback,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable (PlaylistScreen does the steps). An expandable
 * playlist is loaded, expanded and saved by Audio360555_PlaylistManager.
 */
public class Audio360555 extends PlaylistScreen {

    // Read and written by the track info helpers.
    volatile String lastErrorHtml;
    /**
     * The helpers set this just before they show dialog 2. PlaylistScreen reads and writes it
     * through the two overrides below.
     */
    boolean showingTrackInfo;
    /**
     * These are the texts for dialog 2's sections. The helpers and setStreamInfo fill them, and
     * updateTrackInfoViews writes them to the view.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    public Audio360555() {
        super(R.string.Audio360555_activity_title, R.array.Audio360555_track_files, R.array.Audio360555_track_titles,
                R.array.Audio360555_track_descriptions, R.array.Audio360555_track_types,
                R.layout.audio_list_row_audio360555, "Audio360555/playlist_827791_647284_360555",
                "Audio360555_playlist.json");
    }

    /**
     * The manager class given here and the static calls in the overrides below must name the same
     * manager, or the screen would start one manager and query another.
     */
    @Override
    Class<?> managerClass() {
        return Audio360555_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio360555_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio360555_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio360555_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio360555_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio360555_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio360555_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each lookup gets fresh helpers bound to this activity and the tapped item, so a late answer
     * still fills in the item it was asked for.
     */
    @Override
    TrackInfoFetchTask.DownloadListener streamListener(AudioItem item) {
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    ItemInfoCallback detailsCallback(AudioItem item) {
        return new ItemInfoLoadCallback(this, item);
    }

    @Override
    Runnable unreadableFileRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable noTrackRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * This is the text kept by the download listener. The field is volatile so that a write from
     * another thread is seen here.
     */
    @Override
    String lastFailedUrl() {
        return lastErrorHtml;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    /**
     * All six fields are cleared first, so artist, album and year are empty for a stream. Then the
     * given title and status and the item's description are filled in.
     */
    @Override
    void setStreamInfo(AudioItem item, String title, String status) {
        clearTrackInfo(this);
        trackInfoTitle = title;
        trackInfoShoutcast = status;
        trackInfoDescription = item.description;
    }

    /** A stream's status came (null when it could not be read): dialog 2 shows it. */
    static void onTrackInfoLoaded(Audio360555 activity, AudioItem item, TrackInfo info) {
        activity.onTrackInfoReady(item, info);
    }

    /** Clears the previous track's info, so no earlier value stays in dialog 2. */
    static void clearTrackInfo(Audio360555 activity) {
        // This is a chained assignment: all four fields get the same empty string, as do the two
        // on the next line.
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /** Drops the kept dialog 2, so the next showDialog(2) builds its view afresh. */
    static void refreshTrackInfoView(Audio360555 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** Puts the track info fields in dialog 2's view. */
    static void cacheTrackInfo(Audio360555 activity) {
        activity.updateTrackInfoViews();
    }

    /** Puts the track info fields in dialog 2's view; an empty section is hidden. */
    @Override
    void updateTrackInfoViews() {
        // Until dialog 2's view exists there is nothing to fill. The fields stay as they are and
        // nothing is shown.
        if (trackInfoView == null) {
            return;
        }
        showTitle(trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }
}
