package com.mivorio.dev627090.app671081;

/**
 * Used when no track info is available. It shows dialog 2 with only the item's title and
 * description, and the other fields empty.
 */
final class TrackInfoFallback implements Runnable {
	private final Audio197506 owner;
	private final AudioItem item;
	
	TrackInfoFallback(Audio197506 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrack();
		// Unlike TrackInfoReceiver, the view is scrolled to the top before the text fields are set.
		owner.scrollTrackInfoToTop();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoLayout();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
