/*
 * Fallback used when track info cannot be fetched: it ends the pending fetch and removes dialog 3
 * like the success path. It then opens dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty and resetting the scroll to the top.
 */
package com.mivorio.dev627090.app671081;

final class AudioTrackErrorRunnable implements Runnable {
	final Audio197501 owner;
	final AudioItem item;

	AudioTrackErrorRunnable(Audio197501 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrack = null;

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
