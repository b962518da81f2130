/*
 * A runnable holding one activity and one item; when run, it fills the activity's track fields
 * from the item alone and swaps the dialogs.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Clears every field except the item's title and description, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio360540_ShowTrackInfoRunnable implements Runnable {
    final Audio360540 audio;

    final AudioItem item;

    Audio360540_ShowTrackInfoRunnable(Audio360540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // refreshTrackInfoView is called here while the fields still hold reset values, the
        // reverse of the details callback's order.
        this.audio.refreshTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackDisplay();
        // The flag is set before showDialog(2), so it is already true for everything that call
        // runs.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
