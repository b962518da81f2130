/*
 * The callback PlaylistScreen gets from detailsCallback for one item: the details, or null, fill
 * artist, album and genre, the item gives title and url, and dialog 2 is rebuilt and shown.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360545_TrackDetailsCallback
	implements ItemInfoCallback
{

	final Audio360545 owner;
	final AudioItem item;

	Audio360545_TrackDetailsCallback(Audio360545 screen, AudioItem audioItem)
	{
		super();
		owner = screen;
		item = audioItem;
	}

	@Override
	public final void onItemInfo(TrackDetails details)
	{
		// The waiting dialog is removed before the details are reset and the track info dialog is
		// shown.
		owner.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Audio360545.clearDetails(owner);
		owner.title = item.title;
		if (details != null) {
			owner.album = details.album;
			owner.artist = details.artist;
			// Genre fills the slot the other screens use for year.
			owner.genre = details.genre;
		} else {
			owner.album = "";
			owner.artist = "";
			owner.genre = "";
		}
		// Stream status is always empty on this path, and the url comes from the item, not the
		// details.
		owner.streamStatus = "";
		owner.url = item.url;
		Audio360545.bindItemFields(owner);
		// The ready flag is set before the refresh so the view shows the bound fields.
		owner.showingTrackInfo = true;
		Audio360545.refreshDetailsView(owner);
		owner.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
