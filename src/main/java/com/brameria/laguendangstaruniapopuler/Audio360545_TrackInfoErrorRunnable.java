/*
 * The runnable PlaylistScreen gets from noTrackRunnable; it changes no detail field and leaves
 * showingTrackInfo as it was.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360545_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio360545 owner;

	Audio360545_TrackInfoErrorRunnable(Audio360545 screen)
	{
		super();
		owner = screen;
	}

	@Override
	public final void run()
	{
		// This closes the waiting dialog and shows a toast instead of the details dialog.
		owner.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
