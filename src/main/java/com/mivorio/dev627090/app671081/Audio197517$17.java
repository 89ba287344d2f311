package com.mivorio.dev627090.app671081;

final class Audio197517$17 implements TrackInfoListener {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517$17(Audio197517 audio197517, AudioItem audioitem) {
        owner = audio197517;
        item = audioitem;
    }

    /**
     * A null TrackInfo clears artist, album and genre, so values from an earlier track are not
     * shown. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio197517.access$5000(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audio197517.access$4800(owner);
        // Set before showDialog(2) is called.
        owner.trackInfoShown = true;
        Audio197517.access$5200(owner);
        owner.showDialog(2);
    }
}
