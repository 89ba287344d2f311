/*
 * Relays a metadata fetch result to the owning Audio197493 screen, showing loaded TrackMetadata
 * for the item captured at construction.
 */
package com.mivorio.dev627090.app671081;

final class Audio197493MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Audio197493 owner;
	final AudioItem item;
	
	Audio197493MetadataCallback(Audio197493 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String path, int code) {
		// Only the two page errors store the failing path in lastBadHtml; any other code is
		// ignored and leaves it unchanged.
		switch (code) {
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				owner.lastBadHtml = path;
				break;
			default:
				break;
		}
	}
}
