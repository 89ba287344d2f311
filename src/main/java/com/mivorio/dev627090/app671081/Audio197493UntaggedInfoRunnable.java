/*
 * Shows track info built only from the item: after closing dialog 3 and resetting pending and
 * loading state, it blanks every tag field, takes title and description from the item, then opens
 * dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197493UntaggedInfoRunnable implements Runnable {
	final Audio197493 owner;
	final AudioItem item;
	
	Audio197493UntaggedInfoRunnable(Audio197493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.resetTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";/*$NON-NLS-1$*/
		owner.trackInfoAlbum = "";/*$NON-NLS-1$*/
		owner.trackInfoYear = "";/*$NON-NLS-1$*/
		owner.trackInfoShoutcast = "";/*$NON-NLS-1$*/
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
