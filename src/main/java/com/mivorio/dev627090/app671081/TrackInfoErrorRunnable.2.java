/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev627090.app671081;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {
		final Audio197502 audio;
		
		TrackInfoErrorRunnable(Audio197502 aAudio) {
			audio = aAudio;
		}
		
        @Override
        public final void run()
        {
            audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
