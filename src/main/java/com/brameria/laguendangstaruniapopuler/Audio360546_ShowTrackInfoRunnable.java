/*
 * When run, swaps dialog 3 for dialog 2 on one Audio360546 screen, showing the item's own title
 * and description; the screen's static helpers take it as their argument.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360546_ShowTrackInfoRunnable implements Runnable {
    final Audio360546 outer;
    final AudioItem item;

    Audio360546_ShowTrackInfoRunnable(final Audio360546 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Runs after dialog 3 is removed. The fields are reset with only the item's title and
        // description, just as when no details are found.
        this.outer.removeDialog(3);
        Audio360546.resetTrackState(this.outer);
        // updateDisplay is called while the fields still hold reset values, and populateTrackInfo
        // only after the item's values are in.
        Audio360546.updateDisplay(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio360546.populateTrackInfo(this.outer);
        // The flag is set before showDialog(2), so it is already true for everything that call
        // runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
