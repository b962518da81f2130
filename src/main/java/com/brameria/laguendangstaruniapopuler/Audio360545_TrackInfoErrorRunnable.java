package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360545_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio360545 owner;

	Audio360545_TrackInfoErrorRunnable(Audio360545 audio360545)
	{
		super();
		owner = audio360545;
	}

	@Override
	public final void run()
	{
		// This closes dialog 3 and shows a toast instead of the details dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
