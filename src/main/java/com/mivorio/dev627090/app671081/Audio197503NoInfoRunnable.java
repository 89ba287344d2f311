/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197503NoInfoRunnable implements Runnable {		    				
    Audio197503NoInfoRunnable(Audio197503 activity) {
        outer = activity;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audio197503 outer;
}
