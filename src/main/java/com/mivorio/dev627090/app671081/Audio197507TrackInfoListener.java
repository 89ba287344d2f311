/*
 * Handles a track-info result for one audio item: it closes dialog 3 and clears the loader and the
 * pending item. It then fills the activity's artist, album and year from the result, or with empty
 * strings when the result is null, before opening dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197507TrackInfoListener
	implements TrackInfoListener
{
	private final Audio197507 owner;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		// The title and description always come from the item itself, whether or not track info
		// was found.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

	Audio197507TrackInfoListener(Audio197507 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
