package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197507$19
	implements Runnable
{
	private final Audio197507 this$0;

	@Override
	public final void run()
	{
		// Removes dialog 3 before showing the failure as a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio197507$19(Audio197507 x0)
	{
		this$0 = x0;
	}
}
