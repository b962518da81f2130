/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast with the error
 * text, without opening another dialog.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio360551 activity;

    TrackInfoErrorRunnable(Audio360551 screen) {
		activity = screen;
	}

	@Override
	public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
