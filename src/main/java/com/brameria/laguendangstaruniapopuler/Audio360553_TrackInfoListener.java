/*
 * Bound to one Audio360553 activity and one item, this forwards a fetch task's result to
 * fetchTrackInfo. It keeps the text passed with some failures in lastMetadataHtml.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360553_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {

    final Audio360553 outer;
    final AudioItem item;

    Audio360553_TrackInfoListener(Audio360553 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String metadataHtml, int status)
	{
        // Only statuses -3 and -1 store the HTML. Any other status leaves lastMetadataHtml
        // unchanged.
        if (status == -3 || status == -1) {
            outer.lastMetadataHtml = metadataHtml;
        }
	}

	@Override
	public final void onResult(TrackInfo playlist)
 	{
        // The same item is passed on with the result.
        outer.fetchTrackInfo(item, playlist);
	}
	
};
