/*
 * Sends the result of one item's metadata fetch back to its Audio197495 screen. A loaded result
 * goes to showTrackInfo with that item, and an error stores the stream URI only for the two listed
 * codes.
 */
package com.mivorio.dev627090.app671081;

/**
 * Callback bound to one owner and item.
 */
final class Audio197495MetadataCallback implements MetadataFetchTask.LoadCallback
{
	Audio197495MetadataCallback(Audio197495 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackMetadata metaData)
	{
		this.owner.showTrackInfo(this.item, metaData);
		return;
	}
	@Override
	public final void onError(String streamUri, int errorCode)
	{
		switch (errorCode)
		{
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			this.owner.lastBadHtml = streamUri;
			break;
		default:
			break;
		}
	}
	final Audio197495 owner;
	final AudioItem item;
}
