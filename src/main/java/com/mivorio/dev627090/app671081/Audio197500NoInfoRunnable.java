package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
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
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
