/*
 * Fills the activity's track-info fields when an item-info lookup returns, then shows the
 * track-info dialog in place of the waiting dialog.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Callback for the track info load
 */
final class ItemInfoLoadCallback implements ItemInfoCallback {

	final Audio360555 activity;
	final AudioItem item; 
	
	ItemInfoLoadCallback(Audio360555 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onItemInfo(TrackDetails details) {
		activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Audio360555.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, while
		// the title and description always come from the item.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else { //track info is empty
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";

		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio360555.cacheTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio360555.refreshTrackInfoView(activity);
		activity.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
