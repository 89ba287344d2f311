/*
 * Receives the result of a track-info lookup for one AudioItem. It clears the owner's pending
 * lookup state, fills the owner's trackInfo fields from the result and the item, then shows dialog
 * 2.
 */
package com.mivorio.dev627090.app671081;

/**
 *  Receives track info, if it exists.
 */
final class Audio197518TrackInfoListener implements TrackInfoListener 
{
    final AudioItem item;
    final Audio197518 owner;

    Audio197518TrackInfoListener(Audio197518 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        // Dialog 3 is removed before the fields are filled.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, but with empty artist, album and year, while the
        // title and description come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";                    
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // All fields are set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);                    
    }
}
