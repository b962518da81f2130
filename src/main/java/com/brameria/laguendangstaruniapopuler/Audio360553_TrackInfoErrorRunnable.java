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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
