package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197493NoInfoRunnable implements Runnable {
	final Audio197493 this$0;
	
	Audio197493NoInfoRunnable(Audio197493 _this) {
		this$0 = _this;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows only a toast. No info dialog opens.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
