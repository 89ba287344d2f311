package com.mivorio.dev627090.app671081;

/**
 * Shows track details for one item without lookup results, clearing every field except title and
 * description.
 */
final class Audio197514UntaggedInfoRunnable implements Runnable {
    final /* synthetic */ Audio197514 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio197514UntaggedInfoRunnable(Audio197514 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.updateSeekBar();
        this.this$0.pendingTrackItem = null;
        Audio197514 audio197514 = this.this$0;
        String str = "";
        audio197514.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = str;
        this.this$0.trackInfoAlbum = str;
        this.this$0.trackInfoYear = str;
        this.this$0.trackInfoShoutcast = str;
        audio197514.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
