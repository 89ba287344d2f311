package com.mivorio.dev627090.app671081;

/**
 * Callback for one item's metadata fetch; results are passed on to showTrackInfo together with
 * that item.
 */
final class Audio197519MetadataCallback implements MetadataFetchTask.LoadCallback {

	final Audio197519 owner;
	final AudioItem item;

	Audio197519MetadataCallback(Audio197519 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only error ids -3 and -1 keep the stream URI in lastHtml; all other errors are ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
				owner.lastHtml = streamUri;
				break;
			}
			default:
				break;
		}
	}
	
}
