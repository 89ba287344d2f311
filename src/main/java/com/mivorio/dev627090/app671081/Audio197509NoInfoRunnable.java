package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197509NoInfoRunnable
    implements Runnable
{

    final Audio197509 owner;

    Audio197509NoInfoRunnable(Audio197509 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
