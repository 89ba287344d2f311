/*
 * Fills the owner's track info fields from one item alone and opens dialog 2, after closing dialog
 * 3 and clearing the pending lookup task and item.
 */
package com.mivorio.dev627090.app671081;

final class Audio197517UntaggedInfoRunnable implements Runnable {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517UntaggedInfoRunnable(Audio197517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the same empty fields as a null TrackInfo.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both are cleared so the owner no longer points at a finished lookup.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
