/*
 * Runnable for a failed track-info lookup that clears the pending task and item and shows the
 * item's title and description with blank details. This is the same state
 * Audio197505TrackInfoListener sets for null info.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoFailedRunnable
	implements Runnable
{
	final AudioItem item;

	TrackInfoFailedRunnable(Audio197505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio197505 outer;
}
