package com.mivorio.dev627090.app671081;

/**
 * Callback bound to one owner and item.
 */
final class Audio197495MetadataCallback implements MetadataFetchTask.LoadCallback
{
	Audio197495MetadataCallback(Audio197495 paramAudio, AudioItem paramAudioItem)
	{
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}
	@Override
	public final void onLoaded(TrackMetadata metaData)
	{
		this.owner.showTrackInfo(this.item, metaData);
		return;
	}
	@Override
	public final void onError(String retrievedHtml, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			this.owner.lastBadHtml = retrievedHtml;
			break;
		default:
			break;
		}
	}
	final Audio197495 owner;
	final AudioItem item;
}
