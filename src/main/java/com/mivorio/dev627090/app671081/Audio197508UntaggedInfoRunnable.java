/*
 * Fills the owner's track info fields for an item without tags: only title and description come
 * from the item, and artist, album, year and shoutcast are empty. It then clears the pending task
 * and item and shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev627090.app671081;

final class Audio197508UntaggedInfoRunnable implements Runnable {
    final Audio197508 owner;
    final AudioItem item;

    Audio197508UntaggedInfoRunnable(final Audio197508 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set and before showingTrackInfo
        // becomes true.
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll position starts at zero for each item shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
