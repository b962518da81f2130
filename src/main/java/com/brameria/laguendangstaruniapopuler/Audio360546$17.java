package com.brameria.laguendangstaruniapopuler;

final class Audio360546$17 implements ItemInfoCallback {
    final Audio360546 outer;
    final AudioItem item;

    Audio360546$17(final Audio360546 this$0, final AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(final TrackDetails trackDetails) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio360546.resetTrackState(this.outer);
        this.outer.title = this.item.title;
        // Null details leave artist, album and genre as empty strings rather than null.
        if (trackDetails != null) {
            this.outer.artist = trackDetails.artist;
            this.outer.album = trackDetails.album;
            this.outer.genre = trackDetails.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.lyrics = "";
        this.outer.url = this.item.url;
        // The fields are filled in and hasTrackInfo is set before updateDisplay runs, so the
        // display reflects the new track.
        Audio360546.populateTrackInfo(this.outer);
        this.outer.hasTrackInfo = true;
        Audio360546.updateDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
