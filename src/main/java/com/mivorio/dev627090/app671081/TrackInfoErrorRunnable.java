/*
 * When run, removes dialog 3 from the given activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final MivorioActivity audio;

    TrackInfoErrorRunnable(MivorioActivity tracks) {
        this.audio = tracks;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
