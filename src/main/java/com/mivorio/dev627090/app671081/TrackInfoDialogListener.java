package com.mivorio.dev627090.app671081;

final class TrackInfoDialogListener implements TrackInfoListener  {
	final Audio197504 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio197504 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.buildTrackInfo();
		owner.showingTrackInfo = true;
		owner.populateTrackInfo();
		owner.showDialog(2);
	}
}
