package com.brameria.laguendangstaruniapopuler;

final class Audio360541$17
  implements ItemInfoCallback
{
  final Audio360541 this$0;
  final AudioItem val$a;

  Audio360541$17(Audio360541 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onItemInfo(TrackDetails trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio360541.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio360541.refreshTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio360541.updateTrackInfoLayout(this.this$0);
    this.this$0.showDialog(2);
  }
}
