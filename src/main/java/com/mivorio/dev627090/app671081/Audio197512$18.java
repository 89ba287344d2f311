package com.mivorio.dev627090.app671081;

final class Audio197512$18 implements Runnable {
	final Audio197512 audio;
	final AudioItem item;
	
	Audio197512$18(Audio197512 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Used when no track info is available: only the title and description come from the item,
		// and every other field is blanked.
		audio.removeDialog(3);
		Audio197512.access$5000(audio);
		Audio197512.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio197512.access$4800(audio);
		audio.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown, as in the listener path.
		audio.showDialog(2);
	}
}
