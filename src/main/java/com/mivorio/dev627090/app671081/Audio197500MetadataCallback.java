/*
 * Handles the result of a metadata fetch for one item: a loaded result is shown on the Audio197500
 * activity, and an HTTP-status or not-a-status-page error stores the stream URI in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev627090.app671081;

final class Audio197500MetadataCallback implements MetadataFetchTask.LoadCallback
{

    final Audio197500 activity;
    final AudioItem item;

    Audio197500MetadataCallback(Audio197500 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        switch (errorCode)
        {
        // Any other error code is ignored.
        default:
            return;

        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            activity.lastBadHtml = streamUri;
            break;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }
}
