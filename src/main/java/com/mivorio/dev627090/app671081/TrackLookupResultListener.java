package com.mivorio.dev627090.app671081;

/**
 * Passes lookup results for one item back to the owning Audio197496.
 */
final class TrackLookupResultListener implements MetadataFetchTask.LoadCallback {
    final Audio197496 audio;
    final AudioItem item;

    TrackLookupResultListener(Audio197496 tracks, AudioItem audioItem) {
        this.audio = tracks;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
    	this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        switch (n) {
	        // Only result codes -3 and -1 keep the response text in lastBadHtml. Every other code
	        // is ignored.
	        case -3: 
	        case -1: {
	            // Keep the response text for these result codes.
	            this.audio.lastBadHtml = string;
	            break;
	        }
	        default:
	            break;
        }
    }
}
