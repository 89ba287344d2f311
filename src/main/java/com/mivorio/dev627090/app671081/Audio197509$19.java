package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197509$19
    implements Runnable
{

    final Audio197509 this$0;

    Audio197509$19(Audio197509 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
