/*
 * Shows track info for an item without fetched details. Title and description come from the item,
 * artist, album, year and shoutcast are blanked, and dialog 2 opens after showingTrackInfo is set.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360548_ShowTrackInfoRunnable implements Runnable {
	
	final Audio360548 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		// This refresh runs before the fields change. The values take effect through
		// resetTrackInfoViews and showDialog.
		activity.refreshTrackInfoViews();
		activity.trackInfoTitle = item.title;
		// Artist, album and year are always blank on this path.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoViews();
		activity.showingTrackInfo = true;
		// Dialog 2 is shown last, after every field and the flag are in place.
		activity.showDialog(2);
	}
	
	Audio360548_ShowTrackInfoRunnable(
			Audio360548 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
