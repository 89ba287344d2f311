package com.mivorio.dev627090.app671081;

/**
 * Shows only the item's title and description, with the other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	private final Audio197497 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio197497 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio197497.clearTrackInfoState(owner);

		// The display is refreshed here, before the fields are filled and showingTrackInfo is set.
		Audio197497.updateTrackInfoDisplay(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio197497.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
