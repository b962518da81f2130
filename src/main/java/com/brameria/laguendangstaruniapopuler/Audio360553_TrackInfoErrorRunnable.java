/*
 * On a failed lookup, this drops dialog 3 and shows a long toast. The activity's track info fields
 * and showingTrackInfo stay unchanged.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360553_TrackInfoErrorRunnable implements Runnable {

    final Audio360553 outer;
    Audio360553_TrackInfoErrorRunnable(Audio360553 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
