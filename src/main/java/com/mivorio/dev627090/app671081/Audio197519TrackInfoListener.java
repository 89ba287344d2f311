/*
 * Takes a lookup result for one item, closes dialog 3, clears the owner's pending task and item,
 * copies the title, description and any artist, album and year, then opens dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197519TrackInfoListener implements TrackInfoListener {

	final Audio197519 owner;
	final AudioItem item;

	Audio197519TrackInfoListener(Audio197519 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.scrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
