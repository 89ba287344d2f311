/*
 * Opens the track-info dialog for an item without tags: it uses only the title and description,
 * blanks the other fields, and clears the pending task and track before showing dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197503UntaggedInfoRunnable implements Runnable {		    				
	Audio197503UntaggedInfoRunnable(Audio197503 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);			
        outer.metadataTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle 		= item.title;
        outer.trackInfoArtist 		= "";
        outer.trackInfoAlbum 		= "";
        outer.trackInfoYear 		= "";
        outer.trackInfoShoutcast 	= "";
        outer.trackInfoDescription 	= item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
	
	final Audio197503 outer;
	final AudioItem item;
}
