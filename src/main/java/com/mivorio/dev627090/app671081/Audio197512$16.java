package com.mivorio.dev627090.app671081;

final class Audio197512$16  implements AudioLookup.ResultListener {
	final Audio197512 audio;
	final AudioItem item;
	
	Audio197512$16(Audio197512 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		// Passes the lookup result to the activity along with the item it was requested for.
		Audio197512.access$3000(audio, item, result);
	}
	@Override
	public final void onBadHtml(String badHtml, int badHtmlError) {
		// Only error codes -1 and -3 keep the HTML on the activity; any other code is ignored.
		switch (badHtmlError) {
		case -1:
		case -3:
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
