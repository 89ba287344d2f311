/*
 * Sends one track's metadata result to the activity; on an HTTP-status or not-status-page error it
 * records the URL in lastBadHtml and ignores other errors.
 */
package com.mivorio.dev627090.app671081;

final class AudioLookupListener implements MetadataFetchTask.LoadCallback {

	final Audio197490 audio;
	final AudioItem item;
	
	AudioLookupListener(final Audio197490 activity, final AudioItem currentItem) {
		this.audio = activity;
		this.item = currentItem;
	}

	@Override
	public void onLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String url, int status) {
		switch (status) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = url;
			break;

		default:
			break;
		}
	}

}
