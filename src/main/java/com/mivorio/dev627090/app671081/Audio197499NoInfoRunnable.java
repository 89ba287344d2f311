/*
 * Handles a failed lookup for Audio197499. It removes progress dialog 3 and shows a long toast,
 * leaves every track info field unchanged and opens no info dialog.
 */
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
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio197499 outer;
}
