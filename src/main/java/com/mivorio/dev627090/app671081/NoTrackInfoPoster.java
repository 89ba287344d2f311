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
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
