package com.mivorio.dev627090.app671081;

/**
 * Listener that fills in the owner's track fields and shows the track info dialog.
 */
final class Audio197498TrackInfoListener
implements TrackInfoListener {
	final Audio197498 this$0;
	final AudioItem item;
	
	Audio197498TrackInfoListener(Audio197498 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrack = null;
		this$0.trackTitle = item.title;
		// With no track info, artist, album and year are set to empty strings rather than left
		// holding the previous track's values.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// There is never shoutcast text for this item.
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
