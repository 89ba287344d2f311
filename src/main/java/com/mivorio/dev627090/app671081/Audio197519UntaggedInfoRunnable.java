package com.mivorio.dev627090.app671081;

final class Audio197519UntaggedInfoRunnable implements Runnable {

	final /*synthetic*/ Audio197519 this$0;
	final /*synthetic*/ AudioItem item;

	Audio197519UntaggedInfoRunnable(Audio197519 audio197519, final AudioItem val_item) {
		this$0 = audio197519;
		item = val_item;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.scrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
