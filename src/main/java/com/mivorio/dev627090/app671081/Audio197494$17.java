package com.mivorio.dev627090.app671081;

final class Audio197494$17 implements TrackInfoListener {
    final Audio197494 outer;
    final AudioItem item;

    Audio197494$17(Audio197494 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
	Audio197494.access$5000(outer);
	outer.trackInfoTitle = item.title;
	// A null result clears artist, album and year so values from an earlier track do not show.
	if (trackInfo != null) {
	    outer.trackInfoArtist = trackInfo.artist;
	    outer.trackInfoAlbum = trackInfo.album;
	    outer.trackInfoYear = trackInfo.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	// This is always cleared, and title and description always come from the item.
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	Audio197494.access$4800(outer);
        outer.showingTrackInfo = true;
        Audio197494.access$5200(outer);
        outer.showDialog(2);
    }
}
