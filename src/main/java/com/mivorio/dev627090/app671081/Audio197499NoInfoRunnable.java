package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197499NoInfoRunnable
  implements Runnable
{

    Audio197499NoInfoRunnable(Audio197499 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio197499 outer;
}
