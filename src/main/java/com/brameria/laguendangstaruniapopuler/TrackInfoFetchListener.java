package com.brameria.laguendangstaruniapopuler;

final class TrackInfoFetchListener implements com.brameria.laguendangstaruniapopuler.TrackInfoFetchTask.DownloadListener {
	final Audio360551 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio360551 audio360551, AudioItem _item) {
		activity = audio360551;
		item = _item;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		activity.updateTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// The page is kept only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
