package com.mivorio.dev627090.app671081;

/**
 * Shows track details for one item once track info arrives.
 */
final class Audio197514TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio197514 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio197514TrackInfoListener(Audio197514 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.updateSeekBar();
        Audio197514 audio197514 = this.this$0;
        String str = "";
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or are empty when it is null.
        audio197514.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            audio197514.trackInfoArtist = trackInfo.artist;
            audio197514.trackInfoAlbum = trackInfo.album;
            audio197514.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = str;
            this.this$0.trackInfoAlbum = str;
            this.this$0.trackInfoYear = str;
        }
        this.this$0.trackInfoShoutcast = str;
        audio197514.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
