/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197500NoInfoRunnable
    implements Runnable
{

    final Audio197500 activity;

    Audio197500NoInfoRunnable(Audio197500 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
