/*
 * Receives the result of a metadata fetch for one audio item. A successful load goes with that
 * item to the outer activity's showTrackInfo, and only two error codes store the failing stream
 * URI in lastBadHtml.
 */
package com.mivorio.dev627090.app671081;

final class Audio197491MetadataCallback implements MetadataFetchTask.LoadCallback
{
	final Audio197491   outer;
	final AudioItem item;

	Audio197491MetadataCallback(final Audio197491 outer, final AudioItem item)
	{
		this.outer = outer;

		this.item = item;
	}

	@Override
	public void onError(final String streamUri, final int errorCode)
	{
		// Any other error code is ignored and leaves lastBadHtml as it was.
		switch (errorCode)
		{
			default:

				break;

			// only these error codes keep the stream URI
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:

				outer.lastBadHtml = streamUri;

				break;
		}
	}

	@Override
	public void onLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
}
