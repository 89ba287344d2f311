package com.mivorio.dev627090.app671081;

final class Audio197493UntaggedInfoRunnable implements Runnable {
	final Audio197493 this$0;
	final AudioItem item;
	
	Audio197493UntaggedInfoRunnable(Audio197493 _this, AudioItem _item) {
		this$0 = _this;
		item = _item;
	}

	@Override
	public final void run() {
		// Same result as a null trackInfo in the listener, except that loading state is reset
		// before the fields are set.
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.resetTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";/*$NON-NLS-1$*/
		this$0.trackInfoAlbum = "";/*$NON-NLS-1$*/
		this$0.trackInfoYear = "";/*$NON-NLS-1$*/
		this$0.trackInfoShoutcast = "";/*$NON-NLS-1$*/
		this$0.trackInfoDescription = item.description;
		
		// Views are refreshed before dialog 2 is shown.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
