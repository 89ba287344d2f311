/*
 * Sends one metadata fetch's outcome back to its Audio197508 screen. A loaded result goes to
 * showTrackInfo, and an error only records the stream URI, and only for two codes.
 */
package com.mivorio.dev627090.app671081;

final class Audio197508MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Audio197508 owner;
    final AudioItem item;

    Audio197508MetadataCallback(final Audio197508 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata downloadResult) {
        // The item comes from the constructor, not from the result, so the info is shown for the
        // row this callback was made for.
        this.owner.showTrackInfo(this.item, downloadResult);
        return;
    }

    @Override
    public final void onError(final String streamUri, int errorCode) {
        // Only codes -1 and -3 keep the stream URI in lastBadHtml; every other code is dropped
        // without effect.
        switch (errorCode) {
            default:
                return;
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_HTTP_STATUS:
                this.owner.lastBadHtml = streamUri;
                return;
        }
    }
}
