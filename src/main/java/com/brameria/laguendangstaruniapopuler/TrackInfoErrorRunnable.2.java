package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a Toast. Both touch the UI, so this must run on the activity's
 * UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable
	{
		final Audio360555 activity;
		
		TrackInfoErrorRunnable(Audio360555 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run()
	    {
	        // 3: wait-for-track-info dialog
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	}
