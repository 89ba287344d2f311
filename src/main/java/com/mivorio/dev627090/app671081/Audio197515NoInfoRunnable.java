package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197515NoInfoRunnable implements Runnable {
	final Audio197515 this$0;

	Audio197515NoInfoRunnable(Audio197515 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Removes dialog 3; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
