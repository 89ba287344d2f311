package com.mivorio.dev627090.app671081;

final class Audio197515MetadataCallback implements MetadataFetchTask.LoadCallback {
	final Audio197515 this$0;
    final AudioItem val$item;

	Audio197515MetadataCallback(Audio197515 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		// Only statuses -3 and -1 keep the raw html; other statuses are ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
