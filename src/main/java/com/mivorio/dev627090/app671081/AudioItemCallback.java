package com.mivorio.dev627090.app671081;

	final class AudioItemCallback implements MetadataFetchTask.LoadCallback {
		final Audio197502 audio;
		final AudioItem item;
		
		AudioItemCallback(Audio197502 aAudio, AudioItem aItem) {
			audio = aAudio;
			item = aItem;
		}
		
		@Override
		public final void onLoaded(TrackMetadata aMetadata) {
			audio.showTrackInfo(item, aMetadata);
		}

		@Override
		public final void onError(String aStreamUri, int aErrorCode) {
			// Only codes -3 and -1 keep the stream URI in lastBadHtml; any other failure code is
			// ignored.
			switch(aErrorCode) {
			case MetadataFetchTask.ERROR_HTTP_STATUS:
				// fall through
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				audio.lastBadHtml = aStreamUri;
				break;
			}
		}
	}
