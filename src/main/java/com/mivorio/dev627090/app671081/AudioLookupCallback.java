/*
 * Metadata callback that passes a loaded result to owner.showTrackInfo with its item. On error it
 * keeps the failing stream URI in owner.lastBadHtml, but only for the two error codes named below.
 */
package com.mivorio.dev627090.app671081;

final class AudioLookupCallback implements MetadataFetchTask.LoadCallback {
	final Audio197501 owner;
	final AudioItem item;

	AudioLookupCallback(Audio197501 owner, AudioItem item) {
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Other error codes are ignored, so lastBadHtml keeps its previous value.
		switch (errorCode) {
		default:
			break;
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = streamUri;
			break;
		}
	}
}
