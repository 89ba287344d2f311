/*
 * Posted when a track-info lookup fails: it clears the pending lookup on Audio197494, keeps only
 * the item's title and description, blanks every other field, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoErrorPoster implements Runnable {
    final Audio197494 outer;
    final AudioItem item;

    TrackInfoErrorPoster(Audio197494 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
	outer.trackInfoTask = null;
	outer.trackInfoItem = null;
	outer.trackInfoTitle = item.title;
	// This leaves the same state as a null TrackInfo in AssetTrackInfoCallback.
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
