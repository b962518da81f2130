/*
 * Copies looked-up details for one bound item into Audio360557's track info fields and opens
 * dialog 2. resetTrackInfo runs before any field is written. Title and description always come
 * from the item, and shoutcast is always empty.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360557_TrackDetailsCallback implements ItemInfoCallback {
    final Audio360557 activity;
    final AudioItem item;

    Audio360557_TrackDetailsCallback(Audio360557 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onItemInfo(TrackDetails details)
    {
        // Dialog 3 is dismissed before dialog 2 opens.
        activity.removeDialog(3);
        Audio360557.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // With null details, artist, album and year are cleared so nothing from the previous track
        // remains.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio360557.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // This is called after the fields and showingTrackInfo are set, whereas the runnable calls
        // it before the fields are filled.
        Audio360557.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
