/*
 * Opens the owner's track info dialog 2 for one item without any looked-up data, after closing
 * dialog 3.
 */
package com.mivorio.dev627090.app671081;

final class Audio197515UntaggedInfoRunnable implements Runnable {
	final Audio197515 owner;
    final AudioItem item;

	Audio197515UntaggedInfoRunnable(Audio197515 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; all other track fields are
		// blanked.
		this.owner.removeDialog(3);
		// Clearing the task and pending item marks the lookup as finished before the dialog opens.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Scroll goes back to the top for the new text.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
