/*
 * Shows the owner's track-info dialog built only from the AudioItem's title and description: it
 * closes dialog 3, resets and prepares the info, blanks the other fields, refreshes the views and
 * opens dialog 2.
 */
package com.brameria.laguendangstaruniapopuler;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio360549 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio360549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
