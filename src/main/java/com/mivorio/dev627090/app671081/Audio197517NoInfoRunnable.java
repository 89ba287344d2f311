/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197517NoInfoRunnable implements Runnable {

    final Audio197517 owner;

    /**
     * The owner also serves as the Context for the toast.
     */
    Audio197517NoInfoRunnable(Audio197517 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
