package com.mivorio.dev627090.app671081;

final class Audio197495$18 implements Runnable
{
	Audio197495$18(Audio197495 paramAudio, AudioItem paramAudioItem)
	{
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio197495.access$5000(this.owner);
		Audio197495.access$5200(this.owner);
		String title = this.item.title;
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		String description = this.item.description;
		this.owner.trackTitle = title;
		this.owner.trackArtist = artist;
		this.owner.trackAlbum = album;
		this.owner.trackYear = year;
		this.owner.trackShoutcast = shoutcast;
		this.owner.trackDescription = description;
		Audio197495.access$4800(this.owner);
		Audio197495 owner = this.owner;
		owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		return;
	}
	final Audio197495 owner;
	final AudioItem item;
}
