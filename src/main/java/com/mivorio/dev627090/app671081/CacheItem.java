package com.mivorio.dev627090.app671081;

import java.io.Serializable;

/**
 * One entry of the cache map: the state shown for a track, whether its file is downloaded, where
 * the file is, and how far its download has come (percent).
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A new item each time, so that one handed out can be changed without touching another.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
