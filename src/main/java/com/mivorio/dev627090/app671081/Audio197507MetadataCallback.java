package com.mivorio.dev627090.app671081;

/**
 * Passes fetched metadata for the captured item on to the activity.
 */
final class Audio197507MetadataCallback
	implements MetadataFetchTask.LoadCallback
{
	private final Audio197507 owner;
	private final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata meta)
	{
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		// Only codes -1 and -3 keep the stream URI on the activity. Code 1 and any other
		// code are ignored.
		switch (errorCode) {
			case 1:
			default:
				return;

			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: 
				// fall through
			case MetadataFetchTask.ERROR_HTTP_STATUS: 
				owner.lastBadHtml = streamUri;
				break;
		}
		return;
	}

	Audio197507MetadataCallback(Audio197507 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
