/*
 * Fills the outer activity's track info fields from a TrackInfo result and the audio item, then
 * swaps dialog 3 for dialog 2. A null result leaves artist, album and year empty, while title and
 * description come from the item either way.
 */
package com.mivorio.dev627090.app671081;

final class Audio197492TrackInfoListener implements TrackInfoListener
{
	final Audio197492 outer;
	final AudioItem item;

	Audio197492TrackInfoListener(final Audio197492 outer, final AudioItem item)
	{
		this.outer = outer;

		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// dialog 3: progress while fetching the track info
		outer.removeDialog(3);

		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;

		if (trackInfo!=null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Cleared on both the null and non-null paths.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoFields();

		// Set after the fields are written and before refreshTrackInfoState and showDialog run.
		outer.showingTrackInfo = true;

		outer.refreshTrackInfoState();

		// dialog 2: the track info dialog
		outer.showDialog(2);
	}
}
