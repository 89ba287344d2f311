package com.mivorio.dev627090.app671081;

/**
 * Callback for one item's metadata fetch; results are passed on to showTrackInfo together with
 * that item.
 */
final class Audio197519MetadataCallback implements MetadataFetchTask.LoadCallback {

	final /*synthetic*/ Audio197519 this$0;
	final /*synthetic*/ AudioItem item;

	Audio197519MetadataCallback(Audio197519 audio197519, final AudioItem val_item) {
		this$0 = audio197519;
		item = val_item;
	}
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		this$0.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String error, int errorId) {
		// Only error ids -3 and -1 keep the error text in lastHtml; all other errors are ignored.
		switch (errorId) {
			case -3:
			case -1: {
				this$0.lastHtml = error;
				break;
			}
			default:
				break;
		}
	}
	
}
