package com.mivorio.dev627090.app671081;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev627090.app671081.CacheItem.CacheState;

import java.util.HashMap;

/**
 * The cache items keyed by URL. A setter creates the item it names; a getter for an unknown URL
 * answers as an empty item would. The listener hears of every change of an item's status or
 * progress.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // A download goes to the cache path plus this ending and is renamed once complete.
    static final String TEMP_EXTENSION = ".tmp";

    // Written and read as it is by AudioCacheSaver and AudioCacheLoader.
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    private CacheItem itemFor(String fileUrl) {

        CacheItem item = items.get(fileUrl);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileUrl, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileUrl) {

        CacheItem item = items.get(fileUrl);
        return item != null ? item : CacheItem.empty();
    }

    // The app's cache folder on external storage, where Context.getExternalCacheDir() points.
    @Override
    public String getCacheFolder() {

        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.mivorio.dev627090.app671081/cache";
    }

    @Override
    public void setListener(CacheListener listener) {

        this.listener = listener;
    }

    @Override
    public void setProgress(String fileUrl, int progress) {

        setProgressStatus(fileUrl, progress, getStatus(fileUrl));
    }

    @Override
    public void setProgressStatus(String fileUrl, int progress, CacheState status) {

        CacheItem item = itemFor(fileUrl);
        if (item.progress != progress || item.state != status) {
            item.progress = progress;
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fileUrl, status);
            }
        }
    }

    @Override
    public void setStatus(String fileUrl, CacheState status) {

        setProgressStatus(fileUrl, getItem(fileUrl).progress, status);
    }

    @Override
    public void setPath(String fileUrl, String path) {

        itemFor(fileUrl).path = path;
    }

    @Override
    public void setDownloaded(String fileUrl, boolean downloaded) {

        itemFor(fileUrl).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fileUrl) {

        return items.containsKey(fileUrl);
    }

    @Override
    public boolean isCached(String fileUrl) {

        return getItem(fileUrl).downloaded;
    }

    @Override
    public CacheState getStatus(String fileUrl) {

        return getItem(fileUrl).state;
    }

    @Override
    public String getPath(String fileUrl) {

        return getItem(fileUrl).path;
    }

    @Override
    public String getTempPath(String fileUrl) {

        return getPath(fileUrl) + TEMP_EXTENSION;
    }

    // The same URL always gets the same file name: its hash, then the URL's own file ending.
    @Override
    public String generatePath(String fileUrl) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        String name = Integer.toHexString(fileUrl.hashCode());
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return getCacheFolder() + "/" + name;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {

            AudioCacheMap map = new AudioCacheMap();
            map.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {

            return new AudioCacheMap[size];
        }
    };
}
