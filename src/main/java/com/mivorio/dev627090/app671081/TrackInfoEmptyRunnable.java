/*
 * Closes the track-info progress dialog and tells the user, in a long toast, that no track info
 * could be got.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class TrackInfoEmptyRunnable
	implements Runnable
{
	TrackInfoEmptyRunnable(Audio197505 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Removes dialog 3.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio197505 outer;
}
