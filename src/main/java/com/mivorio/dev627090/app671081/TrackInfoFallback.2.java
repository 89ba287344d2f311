/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and resetting
 * and preparing the owner's track-info state. Artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev627090.app671081;

/**
 *  Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable 
{
    final AudioItem item;
    final Audio197518 owner;

    TrackInfoFallback(Audio197518 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }
    
    public final void run() 
    {
        this.owner.removeDialog(3);
        // Reset and prepare run before the assignments below, so the values set below replace
        // whatever those calls leave in these fields.
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
