package com.mivorio.dev627090.app671081;

final class Audio197508$17 implements TrackInfoListener {
    final Audio197508 this$0;
    final AudioItem val$item;

    Audio197508$17(final Audio197508 audio197508, final AudioItem audioItem) {
        this.this$0 = audio197508;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and description always come from the item; artist, album and year come from
        // trackInfo, or are blank when it is null. Shoutcast is always blank.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;

        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before the pending item is cleared.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
