/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be obtained;
 * it holds only a reference to the owner.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class Audio197508NoInfoRunnable implements Runnable {
    final Audio197508 owner;

    Audio197508NoInfoRunnable(final Audio197508 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
