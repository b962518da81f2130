/*
 * The callback PlaylistScreen gets from detailsCallback: one item's details, or null, become the
 * screen's track fields, then the track info dialog is rebuilt and shown.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360544_TrackDetailsCallback implements ItemInfoCallback {
	final Audio360544 activity;
	final AudioItem item;

	Audio360544_TrackDetailsCallback(Audio360544 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onItemInfo(TrackDetails details) {
		// The waiting dialog is removed before the track info dialog is shown.
		activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
		activity.resetTrackInfo();
		// The title always comes from the item, never from the details.
		activity.trackInfoTitle = item.title;
		// With no details, the fields become empty strings so no earlier track's values remain.
		if(details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, because the details give no value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Removing the kept dialog right before showing it makes showDialog build it anew rather
		// than reuse the last one.
		activity.refreshTrackInfoDialog();
		activity.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
