package com.brameria.laguendangstaruniapopuler;

final class Audio360554$18 implements Runnable {
    final Audio360554 outer;
    final AudioItem item;

    Audio360554$18(Audio360554 audio360554, AudioItem audioitem) {
        outer = audio360554;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio360554.access$4500(outer);
        // Same fields as Audio360554$17 with no track info, but here access$4700 runs before the
        // fields are set.
        Audio360554.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio360554.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
