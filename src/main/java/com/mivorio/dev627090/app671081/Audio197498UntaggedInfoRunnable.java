/*
 * Removes dialog 3 and clears the owner's pending task and track. It fills the owner's track
 * fields from the item's title and description only, blanking artist, album, year and shoutcast,
 * then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197498UntaggedInfoRunnable
implements Runnable {
	final Audio197498 owner;
	final AudioItem item;
	
	Audio197498UntaggedInfoRunnable(Audio197498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
