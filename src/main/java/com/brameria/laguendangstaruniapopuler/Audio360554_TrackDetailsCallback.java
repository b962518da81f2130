/*
 * Copies looked-up details for one bound item into Audio360554's track info fields and opens
 * dialog 2. resetTrackInfo runs first, so the assignments after it are the values kept. Title and
 * description always come from the item.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360554_TrackDetailsCallback implements ItemInfoCallback {
    final Audio360554 outer;
    final AudioItem item;

    Audio360554_TrackDetailsCallback(Audio360554 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onItemInfo(TrackDetails trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // track do not remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on every path, whatever the details hold.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackDisplay();
        outer.showingTrackInfo = true;
        // Here this runs after showingTrackInfo is set, whereas the runnable path calls it before
        // the fields are filled.
        outer.refreshTrackInfoView();
        // Dialog 3 is removed before any field is set, and dialog 2 is shown only after all fields
        // are filled.
        outer.showDialog(2);
    }
}
