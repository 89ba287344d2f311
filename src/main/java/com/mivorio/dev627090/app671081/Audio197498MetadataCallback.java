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
	public final void onError(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the stream URI. All others are ignored.
		switch(errorCode) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			// something bad happened
			owner.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
}
