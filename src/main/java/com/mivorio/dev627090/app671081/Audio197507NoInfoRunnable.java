/*
 * Closes the activity's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197507NoInfoRunnable
	implements Runnable
{
	private final Audio197507 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio197507NoInfoRunnable(Audio197507 activity)
	{
		owner = activity;
	}
}
