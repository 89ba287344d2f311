/*
 * Forwards the outcome of a metadata fetch for one audio item to its owning Audio197517:
 * successful metadata goes to showTrackInfo together with the item, and the two listed error codes
 * record the failing stream URI in owner.lastBadHtml.
 */
package com.mivorio.dev627090.app671081;

final class Audio197517MetadataCallback implements MetadataFetchTask.LoadCallback {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517MetadataCallback(Audio197517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 store the stream URI. All other codes are ignored.
        switch (errorCode) {
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            owner.lastBadHtml = streamUri;
            break;

        default:
            break;
        }
    }
}
