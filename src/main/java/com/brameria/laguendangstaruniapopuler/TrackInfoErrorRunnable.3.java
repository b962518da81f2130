/*
 * Closes dialog 3 on the owner, then shows a long toast telling the user the track info could not
 * be obtained.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	// === Field holding the incoming ctor param
	final Audio360556 owner;
	
	TrackInfoErrorRunnable(final Audio360556 owner) {
        this.owner = owner;
	}
			
	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
