package com.mivorio.dev627090.app671081;

final class Audio197499TrackInfoListener
  implements TrackInfoListener
{

    Audio197499TrackInfoListener(Audio197499 audio197499, AudioItem audioitem)
    {
        outer = audio197499;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the info fields are reset before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank rather than
        // null.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared; title and description always come from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio197499 outer;
    final AudioItem item;
}
