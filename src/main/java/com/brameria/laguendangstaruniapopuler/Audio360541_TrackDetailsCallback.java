/*
 * Takes the details lookup result for one item, fixed with its activity at construction, and
 * rebuilds the activity's track fields before showing dialog 2 in place of dialog 3.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360541_TrackDetailsCallback
  implements ItemInfoCallback
{
  final Audio360541 activity;
  final AudioItem item;

  Audio360541_TrackDetailsCallback(Audio360541 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onItemInfo(TrackDetails trackInfo)
  {
    this.activity.removeDialog(3);
    Audio360541.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Null details leave artist, album and year as empty strings, not null.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // No stream status is used on this path, so the shoutcast field is always empty.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio360541.refreshTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    // updateTrackInfoLayout is called only after all fields and the flag are set.
    Audio360541.updateTrackInfoLayout(this.activity);
    this.activity.showDialog(2);
  }
}
