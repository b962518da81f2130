package com.brameria.laguendangstaruniapopuler;

final class Audio360554$16 implements TrackInfoFetchTask.PlaylistListener {
    final Audio360554 outer;
    final AudioItem item;

    Audio360554$16(Audio360554 audio360554, AudioItem audioitem) {
        outer = audio360554;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {
        Audio360554.access$2900(outer, item, playlistresult);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other codes are dropped.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
