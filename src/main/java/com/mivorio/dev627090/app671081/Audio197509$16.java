package com.mivorio.dev627090.app671081;

final class Audio197509$16
    implements MetadataFetchTask.LoadCallback
{

    final Audio197509 this$0;
    final AudioItem val$item;

    Audio197509$16(Audio197509 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        // Passes the loaded metadata on together with the item captured for this request.
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the returned text
        switch (i)
        {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            // Any other error code leaves lastBadHtml unchanged and has no other effect.
            default:
                break;
        }
    }
}
