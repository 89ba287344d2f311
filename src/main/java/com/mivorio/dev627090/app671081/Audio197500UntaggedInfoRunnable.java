/*
 * Shows the track-info dialog for an item without fetched info. It clears the pending task state,
 * fills title and description from the item and empties artist, album, year and shoutcast. It then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197500UntaggedInfoRunnable
    implements Runnable
{

    final Audio197500 activity;
    final AudioItem item;

    Audio197500UntaggedInfoRunnable(Audio197500 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
