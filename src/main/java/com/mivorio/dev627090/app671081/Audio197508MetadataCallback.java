package com.mivorio.dev627090.app671081;

final class Audio197508$16 implements MetadataFetchTask.LoadCallback {
    final Audio197508 this$0;
    final AudioItem val$item;

    Audio197508$16(final Audio197508 audio197508, final AudioItem audioItem) {
        this.this$0 = audio197508;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackMetadata downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
        return;
    }

    @Override
    public final void onError(final String html, int code) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml; every other code is dropped
        // without effect.
        switch (code) {
            default:
                return;
            case -1:
            case -3:
                this.this$0.lastBadHtml = html;
                return;
        }
    }
}
