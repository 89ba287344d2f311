package com.mivorio.dev627090.app671081;

/**
 * Metadata callback bound to one AudioItem; on success it shows that item's track info.
 */
final class Audio197499MetadataCallback
  implements MetadataFetchTask.LoadCallback
{

    Audio197499MetadataCallback(Audio197499 audio197499, AudioItem audioitem)
    {
        outer = audio197499;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i)
        {
            default:
                return;

            case -1: 
            case -3: 
                outer.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    final Audio197499 outer;
    final AudioItem item;
}
