package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/* package */ final class NoTrackRunnable implements Runnable {
	private final Audio197516 activity;

	/* package */ NoTrackRunnable(final Audio197516 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress of the lookup.
		activity.removeDialog(3);
		// Only the progress dialog closes; no track info dialog opens on failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
