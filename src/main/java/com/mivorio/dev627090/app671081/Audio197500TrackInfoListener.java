/*
 * Takes track info for one item, fills the activity's track-info fields and replaces dialog 3 with
 * dialog 2. The task and pending-item fields are cleared first. A null result leaves artist, album
 * and year empty, while title and description always come from the item.
 */
package com.mivorio.dev627090.app671081;

final class Audio197500TrackInfoListener implements TrackInfoListener
{

    final Audio197500 activity;
    final AudioItem item;

    Audio197500TrackInfoListener(Audio197500 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
