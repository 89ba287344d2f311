/*
 * Closes dialog 3 and shows a long toast saying track info could not be had, leaving every track
 * info field unchanged.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
