/*
 * When track info arrives for one captured audio item, fills the owner's track-info fields,
 * removes dialog 3 and shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from the callback, or become empty strings when it passes null.
 */
package com.mivorio.dev627090.app671081;

final class Audio197514TrackInfoListener implements TrackInfoListener {
    final Audio197514 owner;
    final AudioItem item;

    Audio197514TrackInfoListener(Audio197514 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.updateSeekBar();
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
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Starts the shown info from the top for each new item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
