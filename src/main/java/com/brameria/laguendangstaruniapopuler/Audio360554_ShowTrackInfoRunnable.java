/*
 * Shows dialog 2 for an item without looked-up details. After dialog 3 is dropped, the fields are
 * reset, title and description are copied from the item and the rest blanked, and
 * updateTrackDisplay runs before showingTrackInfo is set.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360554_ShowTrackInfoRunnable implements Runnable {
    final Audio360554 outer;
    final AudioItem item;

    Audio360554_ShowTrackInfoRunnable(Audio360554 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Same fields as Audio360554_TrackDetailsCallback with no track info, but here
        // refreshTrackInfoView runs before the fields are set.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
