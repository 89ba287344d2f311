/*
 * Routes a MetadataFetchTask result back to Audio197494. Loaded metadata goes to showTrackInfo
 * together with the item this callback was built for, and two error codes store the failing stream
 * URI in lastBadHtml.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoLookupCallback implements MetadataFetchTask.LoadCallback {
    final Audio197494 outer;
    final AudioItem item;

    TrackInfoLookupCallback(Audio197494 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
	outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 keep the stream URI in lastBadHtml. Any other error is ignored.
        switch (errorCode) {
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            outer.lastBadHtml = streamUri;
            break;
        }
    }
}
