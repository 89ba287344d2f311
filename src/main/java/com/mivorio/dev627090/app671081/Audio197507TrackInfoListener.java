package com.mivorio.dev627090.app671081;

final class Audio197507$17
	implements TrackInfoListener
{
	private final Audio197507 this$0;
	private final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the old track info cleared before the fields are filled and
		// dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo shows empty artist, album and year rather than leftover values.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}

	Audio197507$17(Audio197507 x0, AudioItem audioitem)
	{
		this$0 = x0;
		val$item = audioitem;
	}
}
