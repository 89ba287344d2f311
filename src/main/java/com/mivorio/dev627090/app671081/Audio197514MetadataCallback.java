/*
 * Passes the result of a metadata fetch for one audio item back to its owning Audio197514. A
 * successful load shows that item's track info. A failure records the failing stream URI in the
 * owner's lastBadHtml field, but only for the two matched error codes.
 */
package com.mivorio.dev627090.app671081;

final class Audio197514MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Audio197514 owner;
    final AudioItem item;

    Audio197514MetadataCallback(Audio197514 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // Pairs the item captured at construction with the metadata just fetched.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 keep the stream URI. Every other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                break;
            default:
                return;
        }
        this.owner.lastBadHtml = streamUri;
    }
}
