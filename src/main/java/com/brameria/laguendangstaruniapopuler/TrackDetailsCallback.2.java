/*
 * Receives looked-up track details and fills the activity's track-info fields. The title and
 * description come from the audio item, and the artist, album and year come from the details. It
 * then removes dialog 3 and shows dialog 2.
 */
package com.brameria.laguendangstaruniapopuler;

final class TrackDetailsCallback implements com.brameria.laguendangstaruniapopuler.ItemInfoCallback {
	final Audio360551 activity;

	final AudioItem item;

	TrackDetailsCallback(Audio360551 screen, AudioItem audioItem)
	{
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onItemInfo(TrackDetails details) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the three detail fields set to empty strings.
        if (details != null)
        {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.getTrackInfoImg();
        activity.showingTrackInfo = true;
        activity.showTrackInfoButton();
        activity.showDialog(2);
	}
}
