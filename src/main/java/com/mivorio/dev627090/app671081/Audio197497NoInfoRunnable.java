/*
 * When run, removes the owner's dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197497NoInfoRunnable implements Runnable
{
	private final Audio197497 owner;
	
	Audio197497NoInfoRunnable(final Audio197497 owner)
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
