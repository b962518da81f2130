/*
 * When run, replaces dialog 3 with dialog 2 for one item, filling the activity's track fields from
 * the item's title and description only and blanking the rest. The activity's helpers are static
 * and take it as their argument.
 */
package com.brameria.laguendangstaruniapopuler;

final class Audio360543_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio360543 activity;
  final AudioItem item;

  Audio360543_ShowTrackInfoRunnable(Audio360543 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio360543.resetTrackInfo(this.activity);
    // updateTrackInfoLayout runs here before the fields are set, whereas the details callback
    // calls it after.
    Audio360543.updateTrackInfoLayout(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio360543.refreshTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
