package com.mivorio.dev627090.app671081;

final class Audio197503MetadataCallback implements MetadataFetchTask.LoadCallback {		    				
	Audio197503MetadataCallback(Audio197503 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	/**
	 * Only codes -1 and -3 keep the stream URI in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String streamUri, int errorCode) {			
		switch (errorCode) {
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			case MetadataFetchTask.ERROR_HTTP_STATUS:
				outer.lastBadHtml = streamUri;
		}
	}
	
	final Audio197503 outer;
	final AudioItem item;
}
