package com.mivorio.dev627090.app671081;

final class Audio197503$16 implements MetadataFetchTask.LoadCallback {		    				
	Audio197503$16(Audio197503 audio197503, AudioItem audioItem) {
		outer = audio197503;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	/**
	 * Only codes -1 and -3 keep the response page in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String responsePage, int msgResId) {			
		switch (msgResId) {
			case -1:
			case -3:
				outer.lastBadHtml = responsePage;
		}
	}
	
	final Audio197503 outer;
	final AudioItem item;
}
