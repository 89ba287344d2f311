package com.mivorio.dev627090.app671081;

/**
 * Sends a successful lookup back to the owner for the item it was created with.
 */
final class TrackLookupCallback implements MetadataFetchTask.LoadCallback {
	final Audio197506 owner;
	final AudioItem item;

	TrackLookupCallback(Audio197506 parent, AudioItem item) {
		this.owner = parent;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata meta) {
		owner.onTrackLookupResult(this.item, meta);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// For error codes -3 and -1 the stream URI is kept in owner.lastBadHtml. Other codes are
		// ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
}
