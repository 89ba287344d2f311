package com.mivorio.dev627090.app671081;

import android.media.MediaPlayer;

/**
 * The media player of AudioService. It tells which features its source allows: a live stream
 * cannot seek.
 */
class AudioPlayer extends MediaPlayer
{

    enum Feature
    {
        SEEK_TO
    }

    private final boolean seekable;

    AudioPlayer(boolean seekable)
    {
        this.seekable = seekable;
    }

    boolean supports(Feature feature)
    {
        return (feature == Feature.SEEK_TO) && seekable;
    }
}
