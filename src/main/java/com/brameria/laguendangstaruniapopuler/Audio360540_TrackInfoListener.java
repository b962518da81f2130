/*
 * Holds one activity and item for a TrackInfoFetchTask: a result goes to the activity's
 * onTrackInfoReady with that item, and an error may leave its message in lastErrorHtml.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Forwards one item's track-info result to the activity.
 */
final class Audio360540_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
    final Audio360540 audio;

    final AudioItem item;

    Audio360540_TrackInfoListener(Audio360540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onResult(TrackInfo trackInfo) {
        // The item captured here, not whatever the activity shows now, is passed on.
        this.audio.onTrackInfoReady(this.item, trackInfo);
    }

    @Override
	public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message. Any other code is dropped.
        if ((errorCode == -3) || (errorCode == -1))
            this.audio.lastErrorHtml = message;
    }
}
