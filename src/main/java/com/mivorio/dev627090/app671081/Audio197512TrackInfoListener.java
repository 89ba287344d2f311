/*
 * Takes looked-up track info for one item, clears the activity's pending lookup state, fills its
 * track-info fields and opens dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197512TrackInfoListener  implements TrackInfoListener {
	final Audio197512 audio;
	final AudioItem item;
	
	Audio197512TrackInfoListener(Audio197512 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and the item's
		// own title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
