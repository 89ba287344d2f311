/*
 * When run, removes dialog 3 from the owner and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197513NoInfoRunnable implements Runnable
{

	Audio197513NoInfoRunnable(Audio197513 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
    final Audio197513 owner;
	
}
