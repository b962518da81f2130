/*
 * Reacts to a track info lookup that found nothing: dialog 3 is dropped and a long toast says the
 * info could not be got.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360548_TrackInfoErrorRunnable implements Runnable {
	
	final Audio360548 activity;
	
	@Override
	public final void run() {
		// Leaves every track info field unchanged and shows only a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	Audio360548_TrackInfoErrorRunnable(
			Audio360548 activity) {
		super();
		this.activity = activity;
	}
}
