/*
 * Closes the owner's dialog 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio360549 owner;

    UnableToGetInfoRunnable(Audio360549 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
