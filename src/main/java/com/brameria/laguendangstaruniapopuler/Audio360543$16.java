package com.brameria.laguendangstaruniapopuler;

final class Audio360543$16
  implements TrackInfoFetchTask.DownloadListener
{
  final Audio360543 this$0;
  final AudioItem val$a;

  Audio360543$16(Audio360543 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.this$0.onTrackInfoReady(this.val$a, result);
  }
}
