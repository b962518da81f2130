/*
 * Ends a failed track-info lookup: dialog 3 goes away and a long toast with the
 * unable_to_get_track_info text appears, while no track field or flag changes.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360540_TrackInfoErrorRunnable implements Runnable {
    final Audio360540 audio;

    Audio360540_TrackInfoErrorRunnable(Audio360540 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
