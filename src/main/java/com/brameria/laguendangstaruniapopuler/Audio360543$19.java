package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360543$19
  implements Runnable
{
  final Audio360543 this$0;

  Audio360543$19(Audio360543 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
