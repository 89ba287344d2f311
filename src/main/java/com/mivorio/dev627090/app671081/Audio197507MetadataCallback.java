package com.mivorio.dev627090.app671081;

/**
 * Passes fetched metadata for the captured item on to the activity.
 */
final class Audio197507$16
	implements MetadataFetchTask.LoadCallback
{
	private final Audio197507 this$0;
	private final AudioItem val$item;

	@Override
	public final void onLoaded(TrackMetadata meta)
	{
		this$0.showTrackInfo(val$item, meta);
	}

	@Override
	public final void onError(String badHtml, int result)
	{
		// Only results -1 and -3 keep the returned HTML on the activity. Result 1 and any other
		// code are ignored.
		switch (result) {
			case 1:
			default:
				return;

			case -1: 
				// fall through
			case -3: 
				this$0.lastBadHtml = badHtml;
				break;
		}
		return;
	}

	Audio197507$16(Audio197507 x0, AudioItem audioitem)
	{
		this$0 = x0;
		val$item = audioitem;
	}
}
