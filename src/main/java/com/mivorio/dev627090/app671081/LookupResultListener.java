package com.mivorio.dev627090.app671081;

/**
 * Passes lookup results to the owning Audio197497.
 */
final class LookupResultListener implements MetadataFetchTask.LoadCallback
{
	final Audio197497 owner;
	final AudioItem item;

	LookupResultListener(final Audio197497 owner,
			final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata)
	{
		owner.showShoutcastInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		switch (errorCode)
		{
			// Only these two codes keep the stream URI. Other codes are ignored.
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			{
				// Keep the page that could not be parsed.
				owner.lastBadHtml = streamUri;
				break;
			}
			default:
				break;
		}
	}
}
