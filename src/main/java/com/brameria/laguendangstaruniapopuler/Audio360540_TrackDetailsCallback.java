/*
 * Callback for one item's details lookup: whatever arrives, details or null, it closes dialog 3,
 * rebuilds every track field of the activity and then shows dialog 2. The activity and item are
 * fixed at construction, so the result always applies to the item that started the lookup.
 */
package com.brameria.laguendangstaruniapopuler;

/**
 * Removes dialog 3, fills the track fields from the item and the fetched details, then shows
 * dialog 2.
 */
final class Audio360540_TrackDetailsCallback implements ItemInfoCallback {
    final Audio360540 audio;

    final AudioItem item;

    Audio360540_TrackDetailsCallback(Audio360540 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onItemInfo(TrackDetails details) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The title always comes from the item, never from the details.
        this.audio.trackInfoTitle = this.item.title;
        // Null details give empty strings, not nulls, so the display shows blanks for artist,
        // album and year.
        if (details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this path uses no stream status.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackDisplay();
        this.audio.showingTrackInfo = true;
        // refreshTrackInfoView is called only after all fields and the flag are set, the reverse
        // of the show-track-info runnable's order.
        this.audio.refreshTrackInfoView();
        this.audio.showDialog(2);
    }
}
