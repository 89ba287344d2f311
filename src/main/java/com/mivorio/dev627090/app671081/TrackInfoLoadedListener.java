/*
 * Listener that, when track info arrives, removes dialog 3, copies the item's title and
 * description plus the info's artist, album and year into the owner, then shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio197510 owner;
	final AudioItem item;
	TrackInfoLoadedListener(Audio197510 anOwner, AudioItem anItem) { owner = anOwner; item = anItem; }
	@Override
	public final void onTrackInfo(TrackInfo anInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			// A null info sets artist, album and year to empty strings rather than null.
			if (null != anInfo) {
				owner.trackInfoArtist = anInfo.artist;
				owner.trackInfoAlbum = anInfo.album;
				owner.trackInfoYear = anInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
