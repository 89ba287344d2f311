/*
 * Runnable that fills the owner's track-info fields from the item's own title and description
 * only, leaving artist, album, year and shoutcast empty, then shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

/**
 * Task to display the track info for the passed AudioItem.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio197510 owner;
	final AudioItem item;
	ShowTrackInfoTask(Audio197510 anOwner, AudioItem anItem) { owner = anOwner; item = anItem; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Every field is assigned before dialog 2 is shown.
		owner.showDialog(2);
	}
}
