/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197491NoInfoRunnable implements Runnable
{
	final Audio197491 outer;

	Audio197491NoInfoRunnable(final Audio197491 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
