/*
 * Handles a finished track-info lookup on the Audio197494 instance: it clears the pending lookup,
 * fills the track-info fields, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class AssetTrackInfoCallback implements TrackInfoListener {
    final Audio197494 outer;
    final AudioItem item;

    AssetTrackInfoCallback(Audio197494 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
	outer.trackInfoTask = null;
	outer.trackInfoItem = null;
	outer.trackInfoTitle = item.title;
	// A null TrackInfo blanks artist, album and year. Title and description still come from the
	// item, so the dialog always has something to show.
	if (trackInfo != null) {
	    outer.trackInfoArtist = trackInfo.artist;
	    outer.trackInfoAlbum = trackInfo.album;
	    outer.trackInfoYear = trackInfo.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
