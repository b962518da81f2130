/*
 * Fills the Audio360553 track info fields for one bound item from looked-up details and opens
 * dialog 2. Title and description are taken from the item, and artist, album and year from the
 * details. Shoutcast is always blanked.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360553_TrackDetailsCallback implements ItemInfoCallback {
    final Audio360553 outer;
    final AudioItem item;

    Audio360553_TrackDetailsCallback(Audio360553 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onItemInfo(TrackDetails trackInfo)
    {
        outer.removeDialog(3);
        // Clearing first ensures no field from the previous track survives.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // Missing track info gives empty strings rather than null for artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before publishing, and showingTrackInfo is set before the dialog is
        // shown.
        outer.publishTrackInfo();
        outer.showingTrackInfo = true;
        // Here the notification is removed only after the fields are published, whereas the
        // runnable path removes it before the fields are set.
        outer.removeNotification();
        outer.showDialog(2);
    }
}
