/*
 * Closes dialog 3 and then shows a long toast saying track info could not be had.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197515NoInfoRunnable implements Runnable {
	final Audio197515 owner;

	Audio197515NoInfoRunnable(Audio197515 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Removes dialog 3.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
