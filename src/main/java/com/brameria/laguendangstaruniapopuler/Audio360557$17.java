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
        this$0.trackTitle = val$item.title;
        // With null details, artist, album and year are cleared so nothing from the previous track
        // remains.
        if (details != null) {
            this$0.trackArtist = details.artist;
            this$0.trackAlbum = details.album;
            this$0.trackYear = details.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio360557.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio360557.refreshTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
