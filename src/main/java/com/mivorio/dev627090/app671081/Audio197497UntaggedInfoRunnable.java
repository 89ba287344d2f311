/*
 * Runs for Audio197497 when a lookup gives no tags. It closes progress dialog 3, drops the
 * finished lookup, overwrites every info field and then opens dialog 2.
 */
package com.mivorio.dev627090.app671081;

/**
 * Shows only the item's title and description, with the other fields blank.
 */
final class Audio197497UntaggedInfoRunnable implements Runnable
{
	private final Audio197497 owner;
	private final AudioItem item;
	
	Audio197497UntaggedInfoRunnable(final Audio197497 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		// Clears the finished lookup's task and item before any field is set.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// trackInfoScrollY goes back to 0 along with the text fields, so no earlier item's value
		// carries into this dialog.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
