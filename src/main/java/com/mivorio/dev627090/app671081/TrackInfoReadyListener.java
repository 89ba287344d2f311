/*
 * On receiving track info, removes dialog 3, clears the owner's pending task and item, copies the
 * item's title and description and the info's artist, album and year into the owner, and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio197497 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(final Audio197497 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;

		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
