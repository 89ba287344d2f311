/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197498NoInfoRunnable
implements Runnable {
	final Audio197498 owner;
	
	Audio197498NoInfoRunnable(Audio197498 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
