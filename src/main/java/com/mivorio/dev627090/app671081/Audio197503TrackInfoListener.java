/*
 * Fills the activity's track-info fields from fetched tag data and the item's title and
 * description, clears metadataTask and pendingTrack, resets scroll, and opens dialog 2 after
 * dismissing dialog 3.
 */
package com.mivorio.dev627090.app671081;

final class Audio197503TrackInfoListener implements TrackInfoListener {		    				
	Audio197503TrackInfoListener(Audio197503 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);			
        outer.metadataTask = null;
        outer.trackInfoTitle 		= item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {        	
			outer.trackInfoArtist 		= trackInfo.artist;
			outer.trackInfoAlbum 		= trackInfo.album;
			outer.trackInfoYear 		= trackInfo.year;
        } else {
			outer.trackInfoArtist 		= "";
			outer.trackInfoAlbum 		= "";
			outer.trackInfoYear 		= "";        	
        }
        outer.trackInfoShoutcast 	= "";
        outer.trackInfoDescription 	= item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
	}
	
	final Audio197503 outer;
	final AudioItem item;
}
