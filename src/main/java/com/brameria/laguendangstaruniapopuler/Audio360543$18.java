package com.brameria.laguendangstaruniapopuler;

final class Audio360543$18
  implements Runnable
{
  final Audio360543 this$0;
  final AudioItem val$a;

  Audio360543$18(Audio360543 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio360543.resetTrackInfo(this.this$0);
    Audio360543.updateTrackInfoLayout(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio360543.refreshTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
