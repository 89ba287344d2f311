/*
 * Opens Audio197495's info dialog when no tags were read. It clears the pending task and item,
 * takes the title and description from the item, blanks the other four fields and sets
 * trackInfoScrollY to 0 before dialog 2 is shown.
 */
package com.mivorio.dev627090.app671081;

final class Audio197495UntaggedInfoRunnable implements Runnable
{
	Audio197495UntaggedInfoRunnable(Audio197495 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		return;
	}
	final Audio197495 owner;
	final AudioItem item;
}
