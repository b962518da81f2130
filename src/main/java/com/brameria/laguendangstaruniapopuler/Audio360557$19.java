package com.brameria.laguendangstaruniapopuler;

import android.widget.Toast;

final class Audio360557$19 implements Runnable {
    final Audio360557 this$0;

    Audio360557$19(Audio360557 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3. The 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
