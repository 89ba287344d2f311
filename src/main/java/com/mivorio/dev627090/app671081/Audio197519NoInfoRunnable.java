/*
 * Closes the owner's dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197519NoInfoRunnable implements Runnable {

	final Audio197519 owner;

	Audio197519NoInfoRunnable(Audio197519 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
