/*
 * The runnable PlaylistScreen gets from unreadableFileRunnable: it swaps DIALOG_WAITING for
 * DIALOG_TRACK_INFO, showing only the item's title and url.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360545_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio360545 owner;
	final AudioItem item;

	Audio360545_ShowTrackInfoRunnable(Audio360545 screen, AudioItem audioItem)
	{
		super();
		owner = screen;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This fallback uses only the item's own title and url and blanks the other fields, then
		// shows the track info dialog.
		owner.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Audio360545.clearDetails(owner);
			// The dialog is dropped before the fields are set, the reverse of the details
			// callback; bindItemFields then puts the values in.
			Audio360545.refreshDetailsView(owner);
			owner.title = item.title;
			owner.album = "";
			owner.artist = "";
			owner.genre = "";
			owner.streamStatus = "";
			owner.url = item.url;
			Audio360545.bindItemFields(owner);
			owner.showingTrackInfo = true;
		owner.showDialog(PlaylistScreen.DIALOG_TRACK_INFO);
	}
}
