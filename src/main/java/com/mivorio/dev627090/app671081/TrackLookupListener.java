package com.mivorio.dev627090.app671081;

/**
 * Track lookup listener. 
 * Deals with the search result.
 */
final class TrackLookupListener implements MetadataFetchTask.LoadCallback {
	final Audio197510 owner;
	final AudioItem item;
	TrackLookupListener(Audio197510 anOwner, AudioItem anItem) { owner = anOwner; item = anItem; }
	@Override
	public final void onLoaded(TrackMetadata aResult) { owner.showTrackInfo(item, aResult); }
	@Override
	public final void onError(String aStreamUri, int anErrorCode) {
		// Keep the stream URI for these error codes.
		switch (anErrorCode) {
			// Only these two codes keep the URI in the owner; all others are ignored.
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				owner.lastBadHtml = aStreamUri;
				break;
		}
	}
}
