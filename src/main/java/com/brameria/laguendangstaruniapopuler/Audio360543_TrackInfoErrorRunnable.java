/*
 * Ends a failed lookup: dialog 3 is removed and a long toast shows unable_to_get_track_info; the
 * track fields stay as they are.
 */
package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360543_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio360543 activity;

  Audio360543_TrackInfoErrorRunnable(Audio360543 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
