/*
 * Removes dialog 3 and shows a long toast with the "unable to get track info" string; it is run
 * with the owner activity as the toast's context.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class AudioNoTrackRunnable implements Runnable {
	final Audio197501 owner;

	AudioNoTrackRunnable(Audio197501 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
