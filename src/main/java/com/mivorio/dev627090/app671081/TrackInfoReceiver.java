/*
 * Listener that fills the owner's track-info fields from the looked-up TrackInfo and the item,
 * dismisses dialog 3 and shows dialog 2. A null track blanks artist, album and year, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoReceiver implements TrackInfoListener {
	private final Audio197506 owner;
	private final AudioItem item;
	
	TrackInfoReceiver(Audio197506 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.clearPendingTrack();
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoLayout();
		owner.showingTrackInfo = true;
		owner.scrollTrackInfoToTop();
		owner.showDialog(2);
	}
}
