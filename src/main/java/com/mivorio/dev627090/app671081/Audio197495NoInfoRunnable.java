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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
		return;
	}
	final Audio197495 owner;
}
