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
		// Removes dialog 3. Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio197505 outer;
}
