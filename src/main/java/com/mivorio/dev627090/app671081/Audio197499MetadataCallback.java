/*
 * A metadata-fetch callback tied to one AudioItem: on success it passes the metadata to
 * outer.showTrackInfo, and on two error codes it records the stream URI in outer.lastBadHtml.
 */
package com.mivorio.dev627090.app671081;

final class Audio197499MetadataCallback
  implements MetadataFetchTask.LoadCallback
{

    Audio197499MetadataCallback(Audio197499 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        switch (errorCode)
        {
            // Every other error code is ignored.
            default:
                return;

            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: 
            case MetadataFetchTask.ERROR_HTTP_STATUS: 
                outer.lastBadHtml = streamUri;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    final Audio197499 outer;
    final AudioItem item;
}
