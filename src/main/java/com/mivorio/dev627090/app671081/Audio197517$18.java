package com.mivorio.dev627090.app671081;

final class Audio197517$18 implements Runnable {

    final Audio197517 owner;
    final AudioItem item;

    Audio197517$18(Audio197517 audio197517, AudioItem audioitem) {
        owner = audio197517;
        item = audioitem;
    }

    /**
     * Shows the same empty fields as a null TrackInfo, but access$5200 runs here before the fields
     * are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio197517.access$5000(owner);
        Audio197517.access$5200(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audio197517.access$4800(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
