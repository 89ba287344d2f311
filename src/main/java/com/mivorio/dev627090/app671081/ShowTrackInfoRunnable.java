/*
 * When run, removes dialog 3 and shows dialog 2 after filling the activity's track-info fields
 * from the item alone: title and description come from the item, and artist, album, year and
 * Shoutcast are blanked.
 */
package com.mivorio.dev627090.app671081;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio197496 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio197496 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Drops the references to the pending lookup task and item before the dialog is shown.
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog's scroll position starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
