/*
 * Callback for fetched track info: closes dialog 3, clears the pending task and item, fills the
 * owner's track-info fields from the item and result, then shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoDialogListener implements TrackInfoListener  {
	final Audio197504 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio197504 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so nothing from an earlier
		// track remains.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
