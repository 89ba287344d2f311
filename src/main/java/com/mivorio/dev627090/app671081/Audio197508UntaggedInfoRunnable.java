package com.mivorio.dev627090.app671081;

final class Audio197508$18 implements Runnable {
    final Audio197508 this$0;
    final AudioItem val$item;

    Audio197508$18(final Audio197508 audio197508, final AudioItem audioItem) {
        this.this$0 = audio197508;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blank.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set and before showingTrackInfo
        // becomes true.
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
