package com.mivorio.dev627090.app671081;

final class Audio197494$18 implements Runnable {
    final Audio197494 outer;
    final AudioItem item;

    Audio197494$18(Audio197494 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the no-info path of the track-info listener, but without
        // any lookup.
        outer.removeDialog(3);
	Audio197494.access$5000(outer);
	Audio197494.access$5200(outer);
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	Audio197494.access$4800(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
