package com.mivorio.dev627090.app671081;

import com.mivorio.dev627090.app671081.CacheItem.CacheState;

/**
 * The cache map's operations, all keyed by the remote file's URL. AudioCacheMap holds the items;
 * AudioCacheService passes each call on to its map.
 */
public interface CacheStore {

    CacheItem getItem(String fileUrl);

    // Not getCacheDir: AudioCacheService implements this and is a Context, whose getCacheDir
    // answers a File.
    String getCacheFolder();

    void setListener(CacheListener listener);

    void setProgress(String fileUrl, int progress);

    void setProgressStatus(String fileUrl, int progress, CacheState status);

    void setStatus(String fileUrl, CacheState status);

    void setPath(String fileUrl, String path);

    void setDownloaded(String fileUrl, boolean downloaded);

    boolean hasItem(String fileUrl);

    boolean isCached(String fileUrl);

    CacheState getStatus(String fileUrl);

    String getPath(String fileUrl);

    String getTempPath(String fileUrl);

    String generatePath(String fileUrl);
}
