package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197519NoInfoRunnable implements Runnable {

	final /*synthetic*/ Audio197519 this$0;

	Audio197519NoInfoRunnable(Audio197519 audio197519) {
		this$0 = audio197519;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
}
