package com.mivorio.dev627090.app671081;

/**
 * Callback for one item's metadata fetch. A result goes to showTrackInfo together with the item it
 * was requested for.
 */
final class Audio197491MetadataCallback implements MetadataFetchTask.LoadCallback
{
	final Audio197491   outer;
	final AudioItem item;

	Audio197491MetadataCallback(final Audio197491 param1, final AudioItem i)
	{
		outer = param1;

		item = i;
	}

	@Override
	public void onError(final String html, final int errorCode)
	{
		switch (errorCode)
		{
			default:

				break;

			// only these error codes keep the returned HTML
			case -3:
			case -1:

				outer.lastBadHtml = html;

				break;
		}
	}

	@Override
	public void onLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
}
