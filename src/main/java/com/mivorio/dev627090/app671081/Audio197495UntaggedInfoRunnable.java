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
		String title = this.item.title;
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		String description = this.item.description;
		this.owner.trackInfoTitle = title;
		this.owner.trackInfoArtist = artist;
		this.owner.trackInfoAlbum = album;
		this.owner.trackInfoYear = year;
		this.owner.trackInfoShoutcast = shoutcast;
		this.owner.trackInfoDescription = description;
		this.owner.trackInfoScrollY = 0;
		Audio197495 owner = this.owner;
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		return;
	}
	final Audio197495 owner;
	final AudioItem item;
}
