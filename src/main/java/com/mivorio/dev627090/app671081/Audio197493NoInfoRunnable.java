/*
 * Closes dialog 3 and shows a long toast on the owner screen saying track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197493NoInfoRunnable implements Runnable {
	final Audio197493 owner;
	
	Audio197493NoInfoRunnable(Audio197493 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
