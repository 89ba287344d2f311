package com.mivorio.dev627090.app671081;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio197496 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio197496 tracks, AudioItem audioItem) {
        this.audio = tracks;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
    	Audio197496.access$5000(this.audio);
    	Audio197496.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio197496.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
