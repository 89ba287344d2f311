package com.mivorio.dev627090.app671081;

/* package */ final class MetadataCallback implements MetadataFetchTask.LoadCallback {
	private final Audio197516 activity;
	private final AudioItem audioItem;

	MetadataCallback(final Audio197516 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata track_) {
		// Success hands the result straight to the activity.
		activity.showTrackInfo(audioItem, track_);
	}

	@Override
	public final void onError(final String badHtml_, final int errorCode_) {
		// Other error codes leave lastBadHtml as it was, still holding HTML from an earlier error.
		switch (errorCode_) {
			// For these error codes, keep the returned HTML.
			case -3:
			case -1: {
				activity.lastBadHtml = badHtml_;
			} break;

			default:
				break;
		}
	}
}
