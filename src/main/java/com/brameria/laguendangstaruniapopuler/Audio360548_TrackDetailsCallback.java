/*
 * Moves looked-up details for one bound item into the activity's track info fields and opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * details, or are blanked when none came.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360548_TrackDetailsCallback implements ItemInfoCallback {
	
	final Audio360548 activity;
	final AudioItem item;
	
	@Override
	public final void onItemInfo(TrackDetails trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// A null trackInfo clears the fields so the views never keep values from an earlier item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoViews();
		activity.showingTrackInfo = true;
		// This runs after the fields and showingTrackInfo are set, just before dialog 2 is shown.
		activity.refreshTrackInfoViews();
		activity.showDialog(2);
	}
	
	Audio360548_TrackDetailsCallback(
			Audio360548 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
