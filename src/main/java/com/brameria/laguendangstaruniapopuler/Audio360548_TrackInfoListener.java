/*
 * Relays a track info fetch task's outcome to one Audio360548 activity. In onError, any code other
 * than -3 or -1 leaves lastFailedHtml as it was.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Bound to one activity and item, and forwards a loaded result to loadTrackInfo for that item.
 */
final class Audio360548_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
	
	final Audio360548 activity;
	final AudioItem item;
	
	@Override
	public final void onResult(TrackInfo result) {
		activity.loadTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		// Remember the URL that failed with one of these error codes
		if (error == -3 || error == -1) {
			activity.lastFailedHtml = url;
		}
	}
	
	Audio360548_TrackInfoListener(
			Audio360548 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
