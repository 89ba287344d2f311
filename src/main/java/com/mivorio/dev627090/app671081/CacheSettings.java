package com.mivorio.dev627090.app671081;

import android.os.Environment;

/**
 * The cache switches. The cache lives on external storage (see AudioCacheMap.getCacheFolder), so they
 * follow its state: cached files count while it can be read, and downloads start while it can be
 * written.
 */
public class CacheSettings {

    public static boolean isCacheAvailable() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Whether a cached flag is kept for a file that still exists.
    public static boolean isCachingEnabled() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Whether QUEUED items are downloaded without being asked again.
    public static boolean isAutoDownloadEnabled() {

        return isCacheAvailable();
    }
}
