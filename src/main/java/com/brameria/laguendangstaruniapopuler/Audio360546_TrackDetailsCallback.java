/*
 * Receives looked-up details for one list item, moves them into the activity's track info fields,
 * and then opens dialog 2 to show them. Title and description always come from the item. Artist,
 * album and year come from the details when there are any.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360546_TrackDetailsCallback implements ItemInfoCallback {
    final Audio360546 outer;
    final AudioItem item;

    Audio360546_TrackDetailsCallback(final Audio360546 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onItemInfo(final TrackDetails trackDetails) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.outer.removeDialog(3);
        // This runs before the assignments below, so the values they write are the ones kept.
        Audio360546.resetTrackState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blank on this path, whatever the details hold.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The fields are filled in and showingTrackInfo is set before updateDisplay runs, so the
        // display reflects the new track.
        Audio360546.populateTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Audio360546.updateDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
