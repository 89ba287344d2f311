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
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		Audio197497.clearTrackInfoState(owner);

		owner.trackInfoTitle = item.title;

		// Empty strings are used when no track info is available, so the fields never keep values
		// from the previous track.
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

		Audio197497.updateTrackInfoViews(owner);

		// Set before updateTrackInfoDisplay runs so the display reflects the shown state.
		owner.showingTrackInfo = true;

		Audio197497.updateTrackInfoDisplay(owner);

		owner.showDialog(2);
	}
}
