/*
 * Ends a tag lookup on the UI thread: it closes progress dialog 3, fills the owner's track-info
 * fields from the item and any tags read, clears the running task and pending item, and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoTagListener implements TrackInfoListener {
	
	final Audio197511 owner;
	final AudioItem item;
	
	TrackInfoTagListener(Audio197511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			// A tag the file lacks is still null here, while an unreadable file gives empty
			// strings below.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
