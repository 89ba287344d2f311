/*
 * Receives a TrackInfo result for one item, removes dialog 3, clears the pending task and shows
 * dialog 2 with the filled fields. Title and description always come from the item; artist, album
 * and year come from the TrackInfo, or are empty when it is null.
 */
package com.mivorio.dev627090.app671081;

	final class TrackInfoCallback implements TrackInfoListener {
		final Audio197502 audio;
		final AudioItem item;
		
		TrackInfoCallback(Audio197502 aAudio, AudioItem aItem) {
			audio = aAudio;
			item = aItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo aTrackInfo) {
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
		    if (aTrackInfo != null) {
		      audio.trackInfoArtist=aTrackInfo.artist;
		      audio.trackInfoAlbum=aTrackInfo.album;
		      audio.trackInfoYear=aTrackInfo.year;
		    }
		    else{
		      audio.trackInfoArtist="";
		      audio.trackInfoAlbum="";
		      audio.trackInfoYear="";		      
		    }
			audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription=item.description;
		    audio.trackInfoScrollY = 0;
		    audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
