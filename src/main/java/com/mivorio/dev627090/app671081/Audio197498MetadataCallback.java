package com.mivorio.dev627090.app671081;

/**
 * Callback for loading track metadata for one item.
 */
final class Audio197498MetadataCallback
implements MetadataFetchTask.LoadCallback
{
	final Audio197498 owner;
	final AudioItem item;

	Audio197498MetadataCallback(Audio197498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int messageType) {
		// Only message types -3 and -1 keep the error text. All others are ignored.
		switch(messageType) {
		case -3:
		case -1:
			// something bad happened
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
