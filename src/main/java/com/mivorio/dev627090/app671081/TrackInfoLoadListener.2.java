/*
 * Receives a track lookup result and copies it, along with the item's title and description, into
 * the activity's track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio197496 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio197496 tracks, AudioItem audioItem) {
        this.audio = tracks;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
    	Audio197496.access$5000(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still leads to the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is blanked whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio197496.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
    	Audio197496.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}
