/*
 * Relays a track info fetch task's outcome to one Audio360554 screen. A result goes with the bound
 * item to onMetadataLoaded, and some failures keep their text in lastBadHtml.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360554_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
    final Audio360554 outer;
    final AudioItem item;

    Audio360554_TrackInfoListener(Audio360554 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo playlistresult) {
        outer.onMetadataLoaded(item, playlistresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other codes are dropped.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
