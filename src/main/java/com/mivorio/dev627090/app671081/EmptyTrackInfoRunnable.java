package com.mivorio.dev627090.app671081;

/* package */ final class EmptyTrackInfoRunnable implements Runnable {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	/* package */ EmptyTrackInfoRunnable(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress of the lookup, dialog 2 the track info.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Same dialog as a null lookup result, but it is prepared before the fields are set rather
		// than after.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		// No lookup data exists, so only title and description are filled.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
