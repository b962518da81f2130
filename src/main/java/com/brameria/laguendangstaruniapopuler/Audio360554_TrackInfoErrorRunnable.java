/*
 * Ends a failed track info lookup by dropping dialog 3 and showing a long toast. No track info
 * field is touched.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360554_TrackInfoErrorRunnable implements Runnable {
    final Audio360554 outer;

    Audio360554_TrackInfoErrorRunnable(Audio360554 screen) {
        outer = screen;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
