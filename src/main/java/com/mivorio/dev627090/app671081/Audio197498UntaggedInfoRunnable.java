package com.mivorio.dev627090.app671081;

/**
 * Shows track info with only the item's own title and description. All other fields are cleared.
 */
final class Audio197498UntaggedInfoRunnable
implements Runnable {
	final Audio197498 this$0;
	final AudioItem item;
	
	Audio197498UntaggedInfoRunnable(Audio197498 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrack = null;
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
