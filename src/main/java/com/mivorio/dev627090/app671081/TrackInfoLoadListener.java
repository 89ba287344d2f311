/*
 * Handles a finished track-info lookup by clearing the pending task and track, filling the
 * activity's fields from the item and the result, resetting scrolling, and replacing dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio197490 audio;
	final AudioItem item;
	

	TrackInfoLoadListener(final Audio197490 activity, final AudioItem currentItem) {
		this.audio = activity;
		this.item = currentItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
