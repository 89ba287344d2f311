package com.mivorio.dev627090.app671081;

final class Audio197509$18
    implements Runnable
{

    final Audio197509 this$0;
    final AudioItem val$item;

    Audio197509$18(Audio197509 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This shows the same dialog as the listener path, with artist, album and year left blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // The fields are set first so that dialog 2 shows this item's title and description.
        this$0.showDialog(2);
    }
}
