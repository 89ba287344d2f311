package com.mivorio.dev627090.app671081;

/**
 *  Listener for the result of a track lookup.
 */
final class Audio197518MetadataCallback implements MetadataFetchTask.LoadCallback 
{            
    final AudioItem item;
    final Audio197518 owner;

    Audio197518MetadataCallback(Audio197518 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }
    
    public final void onLoaded(TrackMetadata result) 
    {
        this.owner.showTrackInfo(this.item, result);
    }
           
    public final void onError(String streamUri, int errorCode) 
    {
        // Only status codes -1 and -3 record the stream URI on the owner. All other codes are
        // ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_HTTP_STATUS:
                this.owner.lastBadHtml = streamUri;
                break;
        }
    }
}
