package com.mivorio.dev627090.app671081;

final class Audio197493TrackInfoListener implements TrackInfoListener {
	final Audio197493 this$0;
	final AudioItem item;
	
	Audio197493TrackInfoListener(Audio197493 _this, AudioItem _item) {
		this$0 = _this;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.trackInfoTitle = item.title;
		
		// A null trackInfo still opens dialog 2, with empty artist, album and year.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";/*$NON-NLS-1$*/
			this$0.trackInfoAlbum = "";/*$NON-NLS-1$*/
			this$0.trackInfoYear = "";/*$NON-NLS-1$*/
		}
		
		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";/*$NON-NLS-1$*/
		this$0.trackInfoDescription = item.description;
		
		// Views are refreshed before dialog 2 is shown, so it opens with these values.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoLoading();
		this$0.showDialog(2);
	}
}
