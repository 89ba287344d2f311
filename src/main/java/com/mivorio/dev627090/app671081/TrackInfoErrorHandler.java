/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	private final Audio197506 owner;
	
	TrackInfoErrorHandler(Audio197506 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
