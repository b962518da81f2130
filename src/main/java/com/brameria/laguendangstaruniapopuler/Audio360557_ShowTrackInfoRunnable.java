/*
 * Opens dialog 2 for an item whose details are not looked up. Dialog 3 is dropped and the fields
 * are reset. The item's title and description are shown with artist, album, year and shoutcast
 * empty.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360557_ShowTrackInfoRunnable implements Runnable {
    final Audio360557 activity;
    final AudioItem item;

    Audio360557_ShowTrackInfoRunnable(Audio360557 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Here no details are fetched: title and description come from the item, and the rest are
        // blanked. refreshTrackInfo runs before the fields are set.
        activity.removeDialog(3);
        Audio360557.resetTrackInfo(activity);
        Audio360557.refreshTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio360557.updateTrackInfoViews(activity);
        // This is set only after updateTrackInfoViews and before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
