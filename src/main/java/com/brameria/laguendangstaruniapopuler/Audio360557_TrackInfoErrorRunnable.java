/*
 * On a failed track info lookup, this shows a long toast. The activity's track info fields are
 * left untouched.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360557_TrackInfoErrorRunnable implements Runnable {
    final Audio360557 activity;

    Audio360557_TrackInfoErrorRunnable(Audio360557 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
