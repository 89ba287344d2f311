/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track information is
 * unavailable.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio197490 audio;
	
	
	TrackInfoErrorTask(final Audio197490 activity) {
		this.audio = activity;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
