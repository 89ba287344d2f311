package com.mivorio.dev627090.app671081;

/**
 * Passes lookup results for one item back to the owning Audio197496.
 */
final class TrackLookupResultListener implements MetadataFetchTask.LoadCallback {
    final Audio197496 audio;
    final AudioItem item;

    TrackLookupResultListener(Audio197496 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
    	this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        switch (errorCode) {
	        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS_PAGE keep the stream URI in lastBadHtml.
	        // Every other code is ignored.
	        case MetadataFetchTask.ERROR_HTTP_STATUS:
	        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
	            // Keep the stream URI for these result codes.
	            this.audio.lastBadHtml = streamUri;
	            break;
	        }
	        default:
	            break;
        }
    }
}
