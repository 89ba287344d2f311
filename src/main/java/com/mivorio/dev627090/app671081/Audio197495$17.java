package com.mivorio.dev627090.app671081;

final class Audio197495$17 implements TrackInfoListener
{
	Audio197495$17(Audio197495 paramAudio, AudioItem paramAudioItem)
	{
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo metaData)
	{
		this.owner.removeDialog(3);
		Audio197495.access$5000(this.owner);
		this.owner.trackTitle = this.item.title;
		if (metaData != null)
		{
			this.owner.trackArtist = metaData.artist;
			this.owner.trackAlbum = metaData.album;
			this.owner.trackYear = metaData.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Audio197495.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		Audio197495.access$5200(this.owner);
		this.owner.showDialog(2);
		return;
	}
	final Audio197495 owner;
	final AudioItem item;
}
