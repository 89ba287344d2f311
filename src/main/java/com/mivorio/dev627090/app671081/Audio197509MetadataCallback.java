/*
 * Passes the result of a metadata fetch for one audio item back to its owner: a successful load
 * shows that item's track info, while two specific error codes store the stream URI on the owner.
 */
package com.mivorio.dev627090.app671081;

final class Audio197509MetadataCallback
    implements MetadataFetchTask.LoadCallback
{

    final Audio197509 owner;
    final AudioItem item;

    /**
     * Each callback is bound to one owner and item, so results always reach the item that started
     * the fetch.
     */
    Audio197509MetadataCallback(Audio197509 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only these error codes keep the returned text
        switch (errorCode)
        {
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                owner.lastBadHtml = streamUri;
                break;
            default:
                break;
        }
    }
}
