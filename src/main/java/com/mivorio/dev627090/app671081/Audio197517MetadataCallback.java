package com.mivorio.dev627090.app671081;

/**
 * Forwards loaded metadata to the owner for this item and keeps some status messages.
 */
final class Audio197517MetadataCallback implements MetadataFetchTask.LoadCallback {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517MetadataCallback(Audio197517 audio197517, AudioItem audioitem) {
        owner = audio197517;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        switch (i) {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
