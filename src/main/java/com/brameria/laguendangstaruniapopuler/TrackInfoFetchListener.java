/*
 * Passes a fetched track-info result, together with the item it belongs to, to the activity's
 * updateTrackInfo, and keeps the HTML from some errors.
 */
package com.brameria.laguendangstaruniapopuler;

final class TrackInfoFetchListener implements com.brameria.laguendangstaruniapopuler.TrackInfoFetchTask.DownloadListener {
	final Audio360551 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio360551 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		activity.updateTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the returned HTML in lastBadHtml; other codes leave it
		// unchanged.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
