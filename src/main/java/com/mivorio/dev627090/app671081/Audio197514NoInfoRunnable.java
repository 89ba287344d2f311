/*
 * Used when track info cannot be had: it closes dialog 3, then shows a long toast, and leaves the
 * track info fields as they were.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info failed.
 */
final class Audio197514NoInfoRunnable implements Runnable {
    final Audio197514 owner;

    Audio197514NoInfoRunnable(Audio197514 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
