/*
 * Opens dialog 2 for an item using only its own title and description, after dropping dialog 3 and
 * the notification. Artist, album, year and shoutcast are set to empty strings.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360553_ShowTrackInfoRunnable implements Runnable {
    final Audio360553 outer;
    final AudioItem item;

    Audio360553_ShowTrackInfoRunnable(Audio360553 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // This does the same as the track-info callback with no track info: title and description
        // come from the item and the other fields are empty.
        outer.clearTrackInfo();
        outer.removeNotification();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.publishTrackInfo();
        // This is set after publishTrackInfo and before showDialog, in the same order the details
        // callback uses.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
