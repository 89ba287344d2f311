package com.mivorio.dev627090.app671081;

final class Audio197512MetadataCallback  implements MetadataFetchTask.LoadCallback {
	final Audio197512 audio;
	final AudioItem item;
	
	Audio197512MetadataCallback(Audio197512 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackMetadata result) {
		// Passes the lookup result to the activity along with the item it was requested for.
		audio.showShoutcastInfo(item, result);
	}
	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only error codes -1 and -3 keep the stream URI on the activity; any other code is ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			audio.lastBadHtml = streamUri;
			break;
		}
	}
}
