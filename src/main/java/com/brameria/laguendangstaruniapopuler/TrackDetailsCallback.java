/*
 * Receives fetched TrackDetails and shows them in the owner's track-info dialog. It closes dialog
 * 3, fills title and description from the item, and fills artist, album and year from the details.
 * If the details are null, those three fields are blank. It then refreshes the views, prepares the
 * dialog and opens dialog 2.
 */
package com.brameria.laguendangstaruniapopuler;

final class TrackDetailsCallback implements ItemInfoCallback {

    final Audio360549 owner;
    final AudioItem item;

    TrackDetailsCallback(Audio360549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onItemInfo(TrackDetails details) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (details != null) {
            owner.trackArtist = details.artist;
            owner.trackAlbum = details.album;
            owner.trackYear = details.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
