package com.brameria.laguendangstaruniapopuler;

final class Audio360543$17
  implements ItemInfoCallback
{
  final Audio360543 this$0;
  final AudioItem val$a;

  Audio360543$17(Audio360543 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onItemInfo(TrackDetails trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio360543.resetTrackInfo(this.this$0);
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
    Audio360543.refreshTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio360543.updateTrackInfoLayout(this.this$0);
    this.this$0.showDialog(2);
  }
}
