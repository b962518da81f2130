/*
 * Binds a TrackInfoFetchTask to one activity and item: results go to onMetadataReady with that
 * item.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360541_TrackInfoListener
  implements TrackInfoFetchTask.DownloadListener
{
  final Audio360541 activity;
  final AudioItem item;

  Audio360541_TrackInfoListener(Audio360541 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 save the html in lastHtml; any other code is dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastHtml = html;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.activity.onMetadataReady(this.item, result);
  }
}
