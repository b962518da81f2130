/*
 * The listener PlaylistScreen gets from streamListener: results reach the screen through the
 * static applyTrackInfo, and the html of some errors is kept in lastBadHtml, which lastFailedUrl
 * returns.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360545_TrackInfoListener
	implements TrackInfoFetchTask.DownloadListener
{

	final Audio360545 owner;
	final AudioItem item;

	Audio360545_TrackInfoListener(Audio360545 screen, AudioItem audioItem)
	{
		super();
		owner = screen;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		// The owner and item are captured at construction, so the result applies to that item even
		// if the selection changes.
		Audio360545.applyTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
	// Only codes -3 and -1 record the message. Other codes are ignored.
	if (i == -3 || i == -1) {
		owner.lastBadHtml = s;
	}
	}
}
