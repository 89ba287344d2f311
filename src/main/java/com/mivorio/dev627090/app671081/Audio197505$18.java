package com.mivorio.dev627090.app671081;

final class Audio197505$18
	implements Runnable
{
	final AudioItem item;

	Audio197505$18(Audio197505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * fields are blank.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio197505.access$5000(outer);
		Audio197505.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio197505.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio197505 outer;
}
