/*
 * Binds a TrackInfoFetchTask to one activity and item: results go to onTrackInfoReady with that
 * item.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360543_TrackInfoListener
  implements TrackInfoFetchTask.DownloadListener
{
  final Audio360543 activity;
  final AudioItem item;

  Audio360543_TrackInfoListener(Audio360543 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 save the html in lastBadHtml; any other code is dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.activity.onTrackInfoReady(this.item, result);
  }
}
