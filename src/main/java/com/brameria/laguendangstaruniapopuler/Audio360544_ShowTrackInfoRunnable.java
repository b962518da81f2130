/*
 * The runnable PlaylistScreen gets from unreadableFileRunnable: it swaps DIALOG_WAITING for
 * DIALOG_TRACK_INFO, with the fields filled from the item alone.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360544_ShowTrackInfoRunnable implements Runnable {
	final Audio360544 activity;
	final AudioItem item;

	Audio360544_ShowTrackInfoRunnable(Audio360544 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
		activity.resetTrackInfo();
		// Here the refresh runs before the fields are set; updateTrackInfoViews applies them
		// afterwards.
		activity.refreshTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// There are no details on this path, so only the title and description are filled in.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The flag is raised before showDialog, so it is already true for everything that call
		// runs.
		activity.showingTrackInfo = true;
		activity.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
