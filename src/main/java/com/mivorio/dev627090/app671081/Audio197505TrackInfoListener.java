/*
 * Callback for one AudioItem that copies its track details into the Audio197505 instance's
 * track-info fields and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197505TrackInfoListener
	implements TrackInfoListener
{
	final AudioItem item;

	Audio197505TrackInfoListener(Audio197505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked; title and description always
		// come from the item itself.
		if (trackInfo != null)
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

	final Audio197505 outer;
}
