/*
 * Removes dialog 3, clears pending lookup state, fills title and description from the item, blanks
 * the tag fields, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197512UntaggedInfoRunnable implements Runnable {
	final Audio197512 audio;
	final AudioItem item;
	
	Audio197512UntaggedInfoRunnable(Audio197512 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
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
