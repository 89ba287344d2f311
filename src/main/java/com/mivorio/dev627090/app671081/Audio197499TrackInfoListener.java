/*
 * Takes the track-info result for one item, clears the pending request, fills the outer's
 * track-info fields from the item and the result, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev627090.app671081;

final class Audio197499TrackInfoListener
  implements TrackInfoListener
{

    Audio197499TrackInfoListener(Audio197499 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank rather than
        // null.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field and scroll position are reset each time, so values from an earlier
        // item do not carry over into this dialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio197499 outer;
    final AudioItem item;
}
