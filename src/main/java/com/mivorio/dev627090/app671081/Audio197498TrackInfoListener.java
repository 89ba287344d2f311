/*
 * Handles track info for one item: it removes dialog 3, clears the owner's pending task and track,
 * and fills the owner's track fields from the item and the info. Artist, album and year are empty
 * strings when the info is null. It then resets the scroll to zero and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197498TrackInfoListener
implements TrackInfoListener {
	final Audio197498 owner;
	final AudioItem item;
	
	Audio197498TrackInfoListener(Audio197498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
