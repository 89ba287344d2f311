/*
 * Receives the result of a track info lookup for one item, moves it into the owner's display
 * fields, then opens dialog 2. The item supplies title and description, while artist, album and
 * year come from trackInfo or become empty strings when it is null.
 */
package com.mivorio.dev627090.app671081;

final class Audio197508TrackInfoListener implements TrackInfoListener {
    final Audio197508 owner;
    final AudioItem item;

    Audio197508TrackInfoListener(final Audio197508 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Clearing trackInfoTask marks the lookup finished before the fields are filled.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, since this listener has no value for it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before the pending item is cleared.
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
