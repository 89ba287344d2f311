/*
 * Fills the track info fields from the item alone, with no lookup result, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev627090.app671081;

/**
 * Shows track details for one item without lookup results, clearing every field except title and
 * description.
 */
final class Audio197514UntaggedInfoRunnable implements Runnable {
    final Audio197514 owner;
    final AudioItem item;

    Audio197514UntaggedInfoRunnable(Audio197514 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // updateSeekBar is called at the same point as in Audio197514TrackInfoListener, so both
        // paths run their steps in the same order.
        this.owner.updateSeekBar();
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset to 0 for every item, so no earlier item's value carries over.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2), as on the listener path.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
