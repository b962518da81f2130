package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360544_TrackInfoErrorRunnable implements Runnable {
	final Audio360544 activity;

	Audio360544_TrackInfoErrorRunnable(Audio360544 main) {
		activity = main;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
