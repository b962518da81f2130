package com.brameria.laguendangstaruniapopuler;

/**
 * Receives the track info download result for an item.
 */
final class ItemLoadListener implements TrackInfoFetchTask.DownloadListener {
	// === Fields holding the incoming ctor params
	final Audio360556 owner;
	final AudioItem   item;

	ItemLoadListener(final Audio360556 owner, final AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError (String message, int error) {
		// === Keep the message only for error codes -3 and -1
		if( (error == -3) ||
				(error == -1) ) {
			// Overwrites any earlier message. Other error codes are dropped and leave no record.
			this.owner.lastBadHtml = message;
		}
	}

}
