package com.brameria.laguendangstaruniapopuler;

/**
 * Listener for the track info download.
 */
final class TrackInfoDownloadListener implements TrackInfoFetchTask.DownloadListener {

	// remember the pointer to the activity
	final Audio360555 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio360555 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo track) {
		Audio360555.onTrackInfoLoaded(activity, item, track);
	}

	/**
	 * Remember the error text for codes -3 and -1
	 */
	@Override
	public final void onError(String error, int httpCode) {
		// Only codes -3 and -1 keep the error text. Every other code is ignored, and the previous
		// lastErrorHtml stays in place.
		if (httpCode == -3 || httpCode == -1)
			activity.lastErrorHtml = error;
	}
}
