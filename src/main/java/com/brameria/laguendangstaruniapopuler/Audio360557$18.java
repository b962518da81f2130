package com.brameria.laguendangstaruniapopuler;

final class Audio360557$18 implements Runnable {
    final Audio360557 this$0;
    final AudioItem val$item;

    Audio360557$18(Audio360557 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Here no details are fetched: title and description come from the item, and the rest are
        // blanked. refreshTrackInfo runs before the fields are set.
        this$0.removeDialog(3);
        Audio360557.resetTrackInfo(this$0);
        Audio360557.refreshTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio360557.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
