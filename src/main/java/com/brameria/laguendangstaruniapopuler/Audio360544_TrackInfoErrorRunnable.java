/*
 * The runnable PlaylistScreen gets from noTrackRunnable: it closes DIALOG_WAITING and shows a long
 * unable_to_get_track_info toast instead of track info.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360544_TrackInfoErrorRunnable implements Runnable {
	final Audio360544 activity;

	Audio360544_TrackInfoErrorRunnable(Audio360544 screen) {
		activity = screen;
	}

	@Override
	public final void run() {
		activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
