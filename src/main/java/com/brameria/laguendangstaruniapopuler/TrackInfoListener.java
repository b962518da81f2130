package com.brameria.laguendangstaruniapopuler;

/**
 * Ties one item's track info download to its owner. Each failure overwrites lastBadHtml, so only
 * the most recent URL is kept.
 */
final class TrackInfoListener implements TrackInfoFetchTask.DownloadListener {

    final Audio360549 owner;
    final AudioItem item;

    TrackInfoListener(Audio360549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    /** keeps the URL of the last failed load for the error codes -3 and -1 **/
    @Override
    public final void onError(String url, int code) {
        if (code == -3
                || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
