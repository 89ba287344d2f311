/*
 * Runs when the track-info lookup for one audio item fails. It closes the progress dialog, clears
 * the pending lookup and opens the track-info dialog with only the item's title and description.
 */
package com.mivorio.dev627090.app671081;

/* package */ final class AssetErrorRunnable implements Runnable {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	/* package */ AssetErrorRunnable(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress of the lookup, dialog 2 the track info.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		// Gives the same state as a null result in AssetCallback.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
