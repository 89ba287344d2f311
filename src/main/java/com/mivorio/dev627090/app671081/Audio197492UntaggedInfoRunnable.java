/*
 * Shows the track info dialog for an item that has no tag data: closes dialog 3, takes title and
 * description from the item, sets every other field empty, then shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197492UntaggedInfoRunnable implements Runnable
{
	final Audio197492 outer;
	final AudioItem item;

	Audio197492UntaggedInfoRunnable(final Audio197492 outer, final AudioItem item)
	{
		this.outer = outer;

		this.item = item;
	}

	@Override
	public void run()
	{
		// dialog 3: progress while fetching the track info
		outer.removeDialog(3);

		outer.prepareTrackInfo();

		// Called here before the fields are filled, whereas the track info listener calls it after
		// filling them.
		outer.refreshTrackInfoState();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoFields();

		outer.showingTrackInfo = true;

		// dialog 2: the track info dialog
		outer.showDialog(2);
	}
}
