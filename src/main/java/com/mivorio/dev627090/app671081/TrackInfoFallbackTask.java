/*
 * Runnable that shows track info without fetched metadata: it clears the pending task and track,
 * fills title and description from the item, blanks artist, album, year and shoutcast, resets
 * scrolling, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoFallbackTask implements Runnable {

	final Audio197490 audio;
	final AudioItem item;
	
	TrackInfoFallbackTask(final Audio197490 activity, final AudioItem currentItem) {
		this.audio = activity;
		this.item = currentItem;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
