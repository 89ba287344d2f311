package com.mivorio.dev627090.app671081;

final class Audio197509$17
    implements TrackInfoListener
{

    final Audio197509 this$0;
    final AudioItem val$item;

    Audio197509$17(Audio197509 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The dialog with ID 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // When no track info is returned, the fields are set to empty strings, never null, and the
        // dialog still opens.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        // All track info fields are assigned before showDialog, so the dialog reads the current
        // values.
        this$0.showDialog(2);
    }
}
