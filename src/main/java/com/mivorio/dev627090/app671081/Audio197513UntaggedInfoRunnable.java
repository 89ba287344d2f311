/*
 * Shows the same track-info dialog for an item with no tags: the title and description come from
 * the item and the other fields are emptied. Unlike the TrackInfo listener, refreshTrackInfoState
 * runs here before the fields are set and before showingTrackInfo becomes true.
 */
package com.mivorio.dev627090.app671081;

final class Audio197513UntaggedInfoRunnable implements Runnable
{

	Audio197513UntaggedInfoRunnable(Audio197513 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
    final Audio197513 owner;
	final AudioItem item;
	
}
