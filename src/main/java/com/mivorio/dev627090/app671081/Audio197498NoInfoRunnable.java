package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio197498NoInfoRunnable
implements Runnable {
	final Audio197498 this$0;
	
	Audio197498NoInfoRunnable(Audio197498 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
