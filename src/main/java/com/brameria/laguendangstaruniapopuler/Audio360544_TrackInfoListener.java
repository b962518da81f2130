/*
 * The listener PlaylistScreen gets from streamListener, tied to one screen and item: a result goes
 * to onTrackInfoReady, and some errors leave their html in lastBadHtml for lastFailedUrl.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360544_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
	final Audio360544 activity;
	final AudioItem item;

	Audio360544_TrackInfoListener(Audio360544 screen, AudioItem audioItem) {
		this.activity = screen;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// The item captured at construction is passed on, not the screen's current choice.
		activity.onTrackInfoReady(item, trackInfo);
	}

	@Override
	public final void onError(String html, int what) {
		// Only codes -3 and -1 keep the returned html; other codes are ignored.
		if(what == -3 || what == -1) {
			activity.lastBadHtml = html;
		}
	}
}
