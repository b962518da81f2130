/*
 * Relays a track info fetch task's outcome to one Audio360557 activity. A result goes to
 * onTrackInfoFetched with the bound item, and some failures leave their text in lastBadHtml.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360557_TrackInfoListener implements TrackInfoFetchTask.DownloadListener {
    final Audio360557 activity;
    final AudioItem item;

    Audio360557_TrackInfoListener(Audio360557 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        activity.onTrackInfoFetched(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
