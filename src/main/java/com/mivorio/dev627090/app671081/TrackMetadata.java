package com.mivorio.dev627090.app671081;

/**
 * A live stream's status as its server's 7.html page gives it. empty() is the one "no data" value,
 * which the screens compare by identity.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while the server has a source. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song playing now; never null, empty when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
