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
		// display is prepared before the fields are set.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDisplay();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio197507$18(Audio197507 x0, AudioItem audioitem)
	{
		this$0 = x0;
		val$item = audioitem;
	}
}
