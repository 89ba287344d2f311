/*
 * Copies the tags read for one track, together with the track's own title and description, into
 * the owner screen's track-info fields, clearing its pending task and track, and then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197509TrackInfoListener
    implements TrackInfoListener
{

    final Audio197509 owner;
    final AudioItem item;

    Audio197509TrackInfoListener(Audio197509 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left as empty strings.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
