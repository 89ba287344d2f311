package com.mivorio.dev627090.app671081;

final class Audio197507UntaggedInfoRunnable
	implements Runnable
{
	private final Audio197507 owner;
	private final AudioItem item;

	@Override
	public final void run()
	{
		// This shows the item's own title and description with no looked-up details. Here the
		// pending item is cleared before the fields are set.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio197507UntaggedInfoRunnable(Audio197507 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
