/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained for the
 * activity.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197512NoInfoRunnable implements Runnable {	
	final Audio197512 audio;
	
	Audio197512NoInfoRunnable(Audio197512 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
    	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
