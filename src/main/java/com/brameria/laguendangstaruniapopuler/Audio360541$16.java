package com.brameria.laguendangstaruniapopuler;

final class Audio360541$16
  implements TrackInfoFetchTask.DownloadListener
{
  final Audio360541 this$0;
  final AudioItem val$a;

  Audio360541$16(Audio360541 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastHtml = html;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.this$0.onMetadataReady(this.val$a, result);
  }
}
