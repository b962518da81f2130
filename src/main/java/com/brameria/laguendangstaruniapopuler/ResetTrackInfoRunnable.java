/*
 * Fills the activity's track-info fields from the audio item alone: the title and description come
 * from the item, and artist, album, year and shoutcast text are blanked. It then requests the
 * image, removes dialog 3 and shows dialog 2.
 */
package com.brameria.laguendangstaruniapopuler;

final class ResetTrackInfoRunnable implements Runnable {

	final Audio360551 activity;
	final AudioItem item;
	ResetTrackInfoRunnable(Audio360551 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.showTrackInfoButton();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.getTrackInfoImg();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
