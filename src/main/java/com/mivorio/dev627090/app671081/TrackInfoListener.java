package com.mivorio.dev627090.app671081;

/**
 * Told on the UI thread what an AssetInfoTask or RemoteTrackInfoTask read: the tags, or null when
 * the file could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
