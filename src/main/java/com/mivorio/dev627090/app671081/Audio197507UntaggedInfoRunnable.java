package com.mivorio.dev627090.app671081;

final class Audio197507$18
	implements Runnable
{
	private final Audio197507 this$0;
	private final AudioItem val$item;

	@Override
	public final void run()
	{
		// This shows the item's own title and description with no looked-up details. Here the
		// pending item is cleared before the fields are set.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio197507$18(Audio197507 x0, AudioItem audioitem)
	{
		this$0 = x0;
		val$item = audioitem;
	}
}
