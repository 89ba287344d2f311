package com.mivorio.dev627090.app671081;

/**
 * Shows track details for one item once track info arrives.
 */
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
        Audio197514 audio197514 = this.owner;
        String str = "";
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or are empty when it is null.
        audio197514.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio197514.trackInfoArtist = trackInfo.artist;
            audio197514.trackInfoAlbum = trackInfo.album;
            audio197514.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = str;
            this.owner.trackInfoAlbum = str;
            this.owner.trackInfoYear = str;
        }
        this.owner.trackInfoShoutcast = str;
        audio197514.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
