/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be had.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class NoTrackInfoPoster implements Runnable {
    final Audio197494 outer;

    NoTrackInfoPoster(Audio197494 outer) {
      this.outer = outer;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
