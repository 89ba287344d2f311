package com.mivorio.dev627090.app671081;

/* package */ final class TrackInfoReceiver implements TrackInfoListener {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	/* package */ TrackInfoReceiver(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 shows the progress of the lookup, dialog 2 the track info.
		activity.removeDialog(3);
		// Cleared first so nothing from the previously shown track remains.
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the info dialog, showing empty artist, album and year instead
		// of an error.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank for tracks looked up here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
