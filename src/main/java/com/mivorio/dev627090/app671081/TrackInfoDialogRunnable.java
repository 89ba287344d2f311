/*
 * Resets the owner's track-info fields to the item's title and description, blanks the artist,
 * album, year and shoutcast text, clears the pending task and item, then swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoDialogRunnable implements Runnable {
	
	final Audio197511 owner;
	final AudioItem item;
	
	TrackInfoDialogRunnable(Audio197511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
