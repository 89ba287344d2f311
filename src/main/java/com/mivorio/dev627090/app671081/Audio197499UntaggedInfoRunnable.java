/*
 * Performs the same reset and dialog swap as the track-info listener, but for an item with no
 * tags, so artist, album and year are always blank.
 */
package com.mivorio.dev627090.app671081;

final class Audio197499UntaggedInfoRunnable
  implements Runnable
{

    Audio197499UntaggedInfoRunnable(Audio197499 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio197499 outer;
    final AudioItem item;
}
