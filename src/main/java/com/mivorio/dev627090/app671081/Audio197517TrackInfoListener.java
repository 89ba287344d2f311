/*
 * Handles track info for one audio item by filling Audio197517's track-info fields and switching
 * its dialogs. It clears the pending task and item and takes the title and description from the
 * item. It takes artist, album and year from the result, or blanks them when the result is null.
 * It then resets the scroll position, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197517TrackInfoListener implements TrackInfoListener {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517TrackInfoListener(Audio197517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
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
        owner.showDialog(2);
    }
}
