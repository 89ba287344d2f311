/*
 * Fills the owner's track-info fields from a TrackInfo callback for the captured item, closing
 * dialog 3 and clearing pending state first, then refreshing the views and opening dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197493TrackInfoListener implements TrackInfoListener {
	final Audio197493 owner;
	final AudioItem item;
	
	Audio197493TrackInfoListener(Audio197493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		
		// A null TrackInfo blanks artist, album and year, while title and description still come
		// from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";/*$NON-NLS-1$*/
			owner.trackInfoAlbum = "";/*$NON-NLS-1$*/
			owner.trackInfoYear = "";/*$NON-NLS-1$*/
		}
		
		owner.trackInfoShoutcast = "";/*$NON-NLS-1$*/
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoLoading();
		owner.showDialog(2);
	}
}
