package com.mivorio.dev627090.app671081;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio197511 owner;
	final AudioItem item;
	
	TrackLoadCallback(Audio197511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String streamUri, int errorCode) {
		switch (errorCode) {
			// Only codes -3 and -1 keep the stream URI as the owner's last HTML. All other codes are
			// ignored.
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				// Store the content
				owner.lastHtml = streamUri;
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
