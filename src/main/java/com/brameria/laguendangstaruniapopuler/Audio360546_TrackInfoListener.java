/*
 * Bound to one activity and one item, this relays a fetch task's outcome. A result goes to
 * showTrackInfo together with the bound item, and an error may store its text in lastBadHtml.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360546_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
    final Audio360546 outer;
    final AudioItem item;

    Audio360546_TrackInfoListener(final Audio360546 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }
}
