/*
 * Relays the outcome of a metadata fetch for one AudioItem to Audio197505: success opens its track
 * info dialog, and errors can at most record the stream URI.
 */
package com.mivorio.dev627090.app671081;

final class MetadataLoadCallback
	implements MetadataFetchTask.LoadCallback
{
	final AudioItem item;

	MetadataLoadCallback(Audio197505 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		switch (errorCode)
		{
		// Only codes -3 and -1 keep the stream URI. All other errors are ignored.
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			// Overwrites any URI stored earlier, so only the latest such failure is kept.
			outer.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}

	final Audio197505 outer;
}
