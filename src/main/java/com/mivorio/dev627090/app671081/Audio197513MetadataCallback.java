/*
 * Passes the result of one metadata fetch to the owning Audio197513 screen. A loaded result goes
 * to showTrackInfo together with the item the fetch was created for. Two error codes store the
 * stream URI in the owner's lastBadHtml, and other errors are dropped.
 */
package com.mivorio.dev627090.app671081;

final class Audio197513MetadataCallback implements MetadataFetchTask.LoadCallback
{
	
	Audio197513MetadataCallback(Audio197513 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata downloadResult)
	{
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		// Only codes -3 and -1 store the stream URI in lastBadHtml. Other codes are ignored.
		switch(errorCode)
		{
			case MetadataFetchTask.ERROR_HTTP_STATUS:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = streamUri;
			break;
			default:
			break;
		}
	}
	
    final Audio197513 owner;
	final AudioItem item;
	
}
