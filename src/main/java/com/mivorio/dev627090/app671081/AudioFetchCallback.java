/*
 * Track-info listener that ends a pending fetch on the owner: it removes dialog 3, clears the
 * pending task and track, and copies the item's title and description plus the artist, album and
 * year from the result into the owner's fields. It then resets the scroll, marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class AudioFetchCallback implements TrackInfoListener {
	final Audio197501 owner;
	final AudioItem item;

	AudioFetchCallback(Audio197501 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrack = null;

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
