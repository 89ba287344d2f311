/*
 * Ends a failed lookup on Audio197495 by removing progress dialog 3 and showing a long toast
 * instead of an info dialog.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197495NoInfoRunnable implements Runnable
{
	Audio197495NoInfoRunnable(Audio197495 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
	final Audio197495 owner;
}
