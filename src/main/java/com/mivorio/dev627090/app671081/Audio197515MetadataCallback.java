/*
 * Sends fetched metadata to showTrackInfo along with the item this callback was built for. On
 * error it stores the stream URI in lastBadHtml, but only for the two listed codes.
 */
package com.mivorio.dev627090.app671081;

final class Audio197515MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Audio197515 owner;
    final AudioItem item;

	Audio197515MetadataCallback(Audio197515 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// The switch has no default case, so any other code falls out of it and nothing changes.
		switch (errorCode) {
		// Only statuses -3 and -1 keep the stream URI; other statuses are ignored.
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			this.owner.lastBadHtml = streamUri;
			break;
		}
	}
}
