package com.mivorio.dev627090.app671081;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio197511 owner;
	final AudioItem item;
	
	TrackLoadCallback(Audio197511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String data, int type) {
		switch (type) {
			// Only types -3 and -1 keep the data as the owner's last HTML. All other types are
			// ignored.
			case -3:
			case -1:
				// Store the content
				owner.lastHtml = data;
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
