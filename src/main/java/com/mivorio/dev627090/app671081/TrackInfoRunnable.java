package com.mivorio.dev627090.app671081;

final class TrackInfoRunnable implements Runnable {
	final Audio197504 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio197504 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.populateTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.buildTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
