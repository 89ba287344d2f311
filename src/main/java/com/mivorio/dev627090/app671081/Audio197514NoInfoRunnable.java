package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info failed.
 */
final class Audio197514NoInfoRunnable implements Runnable {
    final /* synthetic */ Audio197514 this$0;

    Audio197514NoInfoRunnable(Audio197514 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
