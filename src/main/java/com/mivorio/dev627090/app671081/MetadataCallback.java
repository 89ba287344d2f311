package com.mivorio.dev627090.app671081;

/* package */ final class MetadataCallback implements MetadataFetchTask.LoadCallback {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	MetadataCallback(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		// Success hands the result straight to the activity.
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(final String streamUri, final int errorCode) {
		// Other error codes leave lastBadHtml as it was, still holding the URI from an earlier error.
		switch (errorCode) {
			// For these error codes, keep the stream URI.
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
				activity.lastBadHtml = streamUri;
			} break;

			default:
				break;
		}
	}
}
