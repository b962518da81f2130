/*
 * Configures the generic PlaylistScreen for one playlist: the constructor names its resources and
 * file paths, and the overrides give PlaylistScreen this screen's manager calls and four
 * track-info helpers. The helpers write the trackInfo fields held here, and updateTrackInfoViews
 * copies them into dialog 2's view when PlaylistScreen or a helper asks.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Shows one playlist of tracks, plays a tapped track through AudioService and looks a track's
 * info up through its helpers Audio360544_TrackInfoListener, _TrackDetailsCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable (PlaylistScreen does the steps). An expandable
 * playlist is loaded, expanded and saved by Audio360544_PlaylistManager.
 */
public class Audio360544 extends PlaylistScreen {

	// Read and written by its track-info helpers.
	volatile String lastBadHtml;
	/**
	 * The fields dialog 2 shows; the helpers and setStreamInfo write them and updateTrackInfoViews
	 * reads them, with empty strings rather than null after a reset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Passes this playlist's title, its string arrays of track files, titles, descriptions and
	 * types, the row layout, a playlist path and a json file name.
	 */
	public Audio360544() {
		super(R.string.Audio360544_activity_title, R.array.Audio360544_track_files, R.array.Audio360544_track_titles,
				R.array.Audio360544_track_descriptions, R.array.Audio360544_track_types,
				R.layout.audio_list_row_audio360544, "Audio360544/playlist_827791_647284_360544",
				"Audio360544_playlist.json");
	}

	/**
	 * The manager overrides forward to static calls on Audio360544_PlaylistManager, so every
	 * instance of this screen sees the same current playlist.
	 */
	@Override
	Class<?> managerClass() {
		return Audio360544_PlaylistManager.class;
	}

	@Override
	String managerPrefix() {
		return Audio360544_PlaylistManager.getActionPrefix();
	}

	@Override
	boolean isManagerLoadingOrExpanding() {
		return Audio360544_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isManagerSavingOrExpanding() {
		return Audio360544_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio360544_PlaylistManager.getStatus(this);
	}

	@Override
	Playlist managerPlaylist() {
		return Audio360544_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio360544_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * A fresh helper is made per lookup and bound to this screen and the item, so a late result
	 * still names the item it was started for.
	 */
	@Override
	TrackInfoFetchTask.DownloadListener streamListener(AudioItem item) {
		return new Audio360544_TrackInfoListener(this, item);
	}

	@Override
	ItemInfoCallback detailsCallback(AudioItem item) {
		return new Audio360544_TrackDetailsCallback(this, item);
	}

	@Override
	Runnable unreadableFileRunnable(AudioItem item) {
		return new Audio360544_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable noTrackRunnable() {
		return new Audio360544_TrackInfoErrorRunnable(this);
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
		// Reset first, so the stream's title and status appear with the item's description while
		// artist, album and year stay empty.
		resetTrackInfo();
		trackInfoTitle = title;
		trackInfoShoutcast = status;
		trackInfoDescription = item.description;
	}

	/** Clears the previous track's info, so no earlier value stays in dialog 2. */
	void resetTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/** Drops the kept dialog 2, so the next showDialog(2) builds its view afresh. */
	void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** Puts the track info fields in dialog 2's view; an empty section is hidden. */
	@Override
	void updateTrackInfoViews() {
		// Before dialog 2's view exists there is nothing to fill; the fields keep their values.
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
