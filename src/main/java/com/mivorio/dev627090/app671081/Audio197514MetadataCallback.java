package com.mivorio.dev627090.app671081;

/**
 * Routes metadata results for one item back to the owning screen.
 */
final class Audio197514MetadataCallback implements MetadataFetchTask.LoadCallback {
    final /* synthetic */ Audio197514 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio197514MetadataCallback(Audio197514 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only codes -3 and -1 keep the response body. Every other code is ignored.
        switch (httpResponseCode) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        this.this$0.lastBadHtml = html;
    }
}
