/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast left empty, in place of the waiting dialog.
 */
package com.brameria.laguendangstaruniapopuler;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio360555 activity;
	final AudioItem item;
	
	
	ShowTrackInfoRunnable(Audio360555 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
        activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
        Audio360555.clearTrackInfo(activity);
        // The view is refreshed right after clearing, before the fields below are set and cached.
        Audio360555.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio360555.cacheTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
    }

}
