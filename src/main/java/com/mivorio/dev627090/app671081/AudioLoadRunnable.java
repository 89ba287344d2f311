/*
 * Resets the track-info view for one item: it removes dialog 3, drops any pending track-info task,
 * fills the title and description from the item with the other fields blank, and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

	final class AudioLoadRunnable implements Runnable {
		final Audio197502 audio;
		final AudioItem item;
		
		AudioLoadRunnable(Audio197502 aAudio, AudioItem aItem) {
			audio = aAudio;
			item = aItem;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
	      	audio.trackInfoArtist="";
	      	audio.trackInfoAlbum="";
	      	audio.trackInfoYear="";
			audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription=item.description;
		    audio.trackInfoScrollY = 0;
		    audio.showingTrackInfo = true;
		    audio.showDialog(2);
		}
	}
