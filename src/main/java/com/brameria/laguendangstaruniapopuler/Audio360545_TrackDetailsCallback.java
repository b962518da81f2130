package com.brameria.laguendangstaruniapopuler;

final class Audio360545_TrackDetailsCallback
	implements ItemInfoCallback
{

	final Audio360545 owner;
	final AudioItem item;

	Audio360545_TrackDetailsCallback(Audio360545 audio360545, AudioItem audioitem)
	{
		super();
		owner = audio360545;
		item = audioitem;
	}

	@Override
	public final void onItemInfo(TrackDetails trackdetails)
	{
		// The waiting dialog is removed before the details are reset and the track info dialog is
		// shown.
		owner.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Audio360545.clearDetails(owner);
		owner.title = item.title;
		if (trackdetails != null) {
			owner.album = trackdetails.album;
			owner.artist = trackdetails.artist;
			owner.genre = trackdetails.genre;
		} else {
			owner.album = "";
			owner.artist = "";
			owner.genre = "";
		}
		owner.streamStatus = "";
		owner.url = item.url;
		Audio360545.bindItemFields(owner);
		// The ready flag is set before the refresh so the view shows the bound fields.
		owner.showingTrackInfo = true;
		Audio360545.refreshDetailsView(owner);
		owner.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
