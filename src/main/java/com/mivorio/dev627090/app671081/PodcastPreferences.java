package com.mivorio.dev627090.app671081;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * How remote tracks are played; the player streams them, the only way it has.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
