/*
 * Receives fetched track details for one AudioItem and moves the owner from its pending state,
 * where dialog 3 is open, to showing dialog 2, filling the owner's track-info fields from the item
 * and the result first.
 */
package com.mivorio.dev627090.app671081;

final class Audio197515TrackInfoListener implements TrackInfoListener {
	final Audio197515 owner;
    final AudioItem item;

	Audio197515TrackInfoListener(Audio197515 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
