package com.mivorio.dev627090.app671081;

/**
 * Passes loaded metadata to the owner. Error codes -3 and -1 store the failing url in
 * owner.lastBadHtml. All other codes are ignored.
 */
final class TrackMetadataListener implements MetadataFetchTask.LoadCallback {
	final Audio197504 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio197504 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String streamUri, int errorCode) {
		switch(errorCode) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			// fall through
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = streamUri;
			break;

		default:
			break;
		}
	}
}
