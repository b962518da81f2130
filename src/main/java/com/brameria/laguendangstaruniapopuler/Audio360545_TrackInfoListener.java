package com.brameria.laguendangstaruniapopuler;

final class Audio360545_TrackInfoListener
	implements TrackInfoFetchTask.DownloadListener
{

	final Audio360545 owner;
	final AudioItem item;

	Audio360545_TrackInfoListener(Audio360545 audio360545, AudioItem audioitem)
	{
		super();
		owner = audio360545;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		// The owner and item are captured at construction, so the result applies to that item even
		// if the selection changes.
		Audio360545.applyTrackInfo(owner, item, trackinfo);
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
