/*
 * Takes the result of a track-info lookup for one audio item and hands it to the activity. It
 * clears the pending lookup, fills the activity's track-info fields and opens the track-info
 * dialog.
 */
package com.mivorio.dev627090.app671081;

/* package */ final class AssetCallback implements TrackInfoListener {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	/* package */ AssetCallback(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 shows the progress of the lookup, dialog 2 the track info.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Reset so new info starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
