/*
 * Handles a failed track info lookup by dropping dialog 3 and showing a long toast. The activity's
 * track info fields are left as they were.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360546_TrackInfoErrorRunnable implements Runnable {
    final Audio360546 outer;

    Audio360546_TrackInfoErrorRunnable(final Audio360546 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
