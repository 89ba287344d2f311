/*
 * Receives each change of a file's cache state, keyed by the remote file's URL.
 */
package com.mivorio.dev627090.app671081;

import com.mivorio.dev627090.app671081.CacheItem.CacheState;

public interface CacheListener {

    void onStatusChanged(String fileUrl, CacheState status);
}
