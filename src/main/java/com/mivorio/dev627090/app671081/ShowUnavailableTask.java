/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * in its place.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class ShowUnavailableTask implements Runnable {
	final Audio197510 owner;
	ShowUnavailableTask(Audio197510 anOwner) { owner = anOwner; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
