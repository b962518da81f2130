/*
 * Closes the waiting dialog and tells the user, with a long toast, that the track info could not
 * be obtained.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
	{
		final Audio360555 activity;
		
		TrackInfoErrorRunnable(Audio360555 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run()
	    {
	        activity.removeDialog(PlaylistScreen.DIALOG_WAITING);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	}
