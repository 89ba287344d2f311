/*
 * Shows the info of a track without reading tags: it removes dialog 3, clears the pending task and
 * track, fills only title and description, empties every tag field, resets the scroll to zero and
 * opens dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197509UntaggedInfoRunnable
    implements Runnable
{

    final Audio197509 owner;
    final AudioItem item;

    Audio197509UntaggedInfoRunnable(Audio197509 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
