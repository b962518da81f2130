package com.brameria.laguendangstaruniapopuler;

final class Audio360557$17 implements ItemInfoCallback {
    final Audio360557 this$0;
    final AudioItem val$item;

    Audio360557$17(Audio360557 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onItemInfo(TrackDetails details)
    {
        // Dialog 3 is dismissed before dialog 2 opens.
        this$0.removeDialog(3);
        Audio360557.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With null details, artist, album and year are cleared so nothing from the previous track
        // remains.
        if (details != null) {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio360557.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio360557.refreshTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
