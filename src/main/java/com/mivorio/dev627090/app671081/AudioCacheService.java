/*
 * Android service that owns an in-memory map of audio cache entries keyed by URL, serves reads and
 * writes on it, and drives three worker services that download files and save or load the map to a
 * named file. Requests arrive as intents in onStartCommand or as direct calls through the binder,
 * and the workers report back through broadcasts handled by three inner receivers, which update
 * entry states and re-send outcomes as AudioCache broadcasts. pendingSaveFile and pendingLoadFile
 * name the one save and the one load whose results are accepted, queuedLoadFile holds a load
 * waiting for a save to end, and loadedFileName names the file the live map came from. Receivers
 * are registered in onCreate before any work arrives; selectCache saves the current map before
 * loading another; onDestroy unregisters, saves the loaded map and then drops it.
 */
package com.mivorio.dev627090.app671081;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev627090.app671081.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set only when a LOADED broadcast matches pendingLoadFile; while it is empty, selectCache
     * loads directly instead of saving first, and the save in onDestroy does nothing because
     * saveCache ignores empty names.
     */
    private String loadedFileName = "";
    /**
     * Load requested by selectCache that must wait until the save of the current map ends; the
     * saver receiver starts it on SAVED, CANCELLED or ERROR and then clears it.
     */
    private String queuedLoadFile = "";
    /**
     * Saver broadcasts for any other file name are ignored; starts out null, which never equals a
     * real name, so the first save is always started, and is reset to "" when receivers are
     * registered or unregistered.
     */
    private String pendingSaveFile;
    private String pendingLoadFile;
    /**
     * Set to true when a worker is started and to false when its outcome is accepted or its
     * receiver is registered or unregistered.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Every CacheStore method delegates here; the object is replaced by each accepted load and set
     * to null in onDestroy, so each delegate checks for null and falls back to a default.
     */
    private CacheStore cacheMap = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional outside listener, told about each status change right after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheListener cacheListener;

    /**
     * Passes the whole map as a parcelable extra together with the target name to AudioCacheSaver;
     * the cast means cacheMap must be an AudioCacheMap. An empty name or a name equal to the
     * pending one does nothing, while a different name starts a second save and takes over
     * pendingSaveFile, e.g. with "a.dat" pending, saving "b.dat" makes a later SAVED for "a.dat"
     * go unmatched.
     */
    private void saveCache(String saveFileName) {
        if (saveFileName != null && saveFileName.length() > 0) {
            if (cacheMap != null && !saveFileName.equals(pendingSaveFile)) {
                Intent audioCacheSaverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                audioCacheSaverIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                audioCacheSaverIntent.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", saveFileName);
                saving = true;
                pendingSaveFile = saveFileName;
                startService(audioCacheSaverIntent);
            }
        }
    }

    private final Handler handler = new Handler();

    /**
     * On API 33 and above the receivers are registered with RECEIVER_NOT_EXPORTED, which keeps
     * other apps' broadcasts from reaching them; older versions lack that flag and use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Clients bound through ServiceBinder get this instance and call download, selectCache and the
     * store methods on it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after all had unbound.
        return true; // rebind to this service

    }

    @Override
    public void onCreate() {

        // EMPTY is treated like null so the service always starts with a fresh, writable map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Each status change in the map becomes a STATUS_CHANGE broadcast and then reaches
        // cacheListener; the loader receiver installs the same bridge on every newly loaded map,
        // since that map replaces this one.
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fileUrl, CacheState status) {
                sendStatusBroadcast(fileUrl, status);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(fileUrl, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            // The receiver matches these four downloader actions with the default category, the
            // category the worker broadcasts are expected to carry.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev627090.app671081.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev627090.app671081.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627090.app671081.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Clearing the in-flight save here means a broadcast still naming a save from
                // before registration cannot match.
                saving = false;
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first so no worker outcome reaches a service that is being torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }
        // Runs while cacheMap is still set, since saveCache needs it, and after pendingSaveFile
        // was reset to "", so the same name is not skipped; the saver then finishes with no
        // receiver here to hear it.
        saveCache(loadedFileName);
        // Detaching the listener stops the map from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;

    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM only cause the service to be started.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless
     * intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.SAVE_CACHE")) {

            String saveFileName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default cache file, and
            // LOAD_CACHE below does the same, so both use one file by default.
            if (saveFileName == null || saveFileName.length() == 0) {
                saveFileName = "com.mivorio.dev627090.app671081_cache.dat";
            }
            saveCache(saveFileName);

        } else if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.LOAD_CACHE")) {

            String loadFileName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
            if (loadFileName == null || loadFileName.length() == 0) {
                loadFileName = "com.mivorio.dev627090.app671081_cache.dat";
            }
            loadCache(loadFileName);

        } else if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
            // Both flags default to false, and the boolean result of download is not passed back
            // to the sender.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev627090.app671081.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);

        } else if (action.equals("com.mivorio.dev627090.app671081.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
            deleteCachedFile(fromUri);

        }
        return START_NOT_STICKY;
    }

    /**
     * Without a map, getItem returns CacheItem.empty(), and the getters below fall back to "" for
     * folders and paths, NONE for status and false for hasItem and isCached.
     */
    @Override
    public CacheItem getItem(String fileUrl) {

        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fileUrl);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public String getCacheFolder() {

        String cacheDir = "";
        if (cacheMap != null) {
            cacheDir = cacheMap.getCacheFolder();
        }
        return cacheDir;
    }

    @Override
    public void setListener(CacheListener listener) {

        this.cacheListener = listener;
    }

    /**
     * The setters do nothing when no map exists, e.g. after onDestroy; status changes made through
     * the map reach listeners through the bridge set in onCreate.
     */
    @Override
    public void setProgress(String fileUrl, int progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(fileUrl, progress);
        }
    }

    @Override
    public void setProgressStatus(String fileUrl, int progress,
                                  CacheState status) {

        if (cacheMap != null) {
            cacheMap.setProgressStatus(fileUrl, progress, status);
        }
    }

    @Override
    public void setStatus(String fileUrl, CacheState status) {

        if (cacheMap != null) {
            cacheMap.setStatus(fileUrl, status);
        }
    }

    @Override
    public void setPath(String fileUrl, String path) {

        if (cacheMap != null) {
            cacheMap.setPath(fileUrl, path);
        }
    }

    @Override
    public void setDownloaded(String fileUrl, boolean downloaded) {

        if (cacheMap != null) {
            cacheMap.setDownloaded(fileUrl, downloaded);
        }
    }

    @Override
    public boolean hasItem(String fileUrl) {

        boolean hasItem = false;
        if (cacheMap != null) {
            hasItem = cacheMap.hasItem(fileUrl);
        }
        return hasItem;
    }

    @Override
    public boolean isCached(String fileUrl) {

        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(fileUrl);
        }
        return isCached;
    }

    @Override
    public CacheState getStatus(String fileUrl) {

        CacheState state = CacheState.NONE;
        if (cacheMap != null) {
            state = cacheMap.getStatus(fileUrl);
        }
        return state;
    }

    @Override
    public String getPath(String fileUrl) {

        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fileUrl);
        }
        return path;
    }

    @Override
    public String getTempPath(String fileUrl) {

        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getTempPath(fileUrl);
        }
        return path;
    }

    /**
     * The path comes from the map alone; download stores it with setPath before handing it to the
     * downloader.
     */
    @Override
    public String generatePath(String fileUrl) {

        String path = "";
        if (cacheMap != null) {
            path = cacheMap.generatePath(fileUrl);
        }
        return path;
    }

    /**
     * Only outcomes for the file in pendingLoadFile count. LOADED makes the map carried in the
     * broadcast the live store, records its name, clears a matching queued load, reinstalls the
     * listener bridge and re-sends LOADED; CANCELLED and ERROR keep the current map and only end
     * the pending load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    loadedFileName = filename;
                    // The earlier map is no longer used after this, which is why the listener
                    // bridge has to be set again on the new object below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app671081.extra.AUDIO_CACHE");

                    if (filename.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }

                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fileUrl, CacheState status) {
                            sendStatusBroadcast(fileUrl, status);
                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(fileUrl, status);
                            }
                        }
                    });

                    sendLoadedBroadcast(filename);
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    sendCancelledBroadcast(filename);
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev627090.app671081.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    // The outgoing error carries no file name: the no-argument helper puts ""
                    // under the FILE extra.
                    sendErrorBroadcast();
                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Any of the three outcomes for the pending save ends it and then starts a load that
     * selectCache queued, so the switch proceeds even when the save failed. E.g. with "a" loaded,
     * selectCache("b") queues "b" and saves "a"; SAVED for "a" calls loadCache("b"), and LOADED
     * for "b" sets loadedFileName to "b".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendSavedBroadcast(filename);
                    saving = false;
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendCancelledBroadcast(filename);
                    saving = false;
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    sendErrorBroadcast();
                    saving = false;
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with only the file name; empty names, a missing map, or the name
     * already pending are ignored. pendingLoadFile is set before the worker starts so its
     * broadcast is matched on return.
     */
    void loadCache(String loadFileName) {

        if (loadFileName != null && loadFileName.length() > 0) {
            if (cacheMap != null && !loadFileName.equals(pendingLoadFile)) {
                Intent audioCacheLoadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                audioCacheLoadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", loadFileName);
                loading = true;
                pendingLoadFile = loadFileName;
                startService(audioCacheLoadIntent);
                if (loadFileName.equals(queuedLoadFile)) {
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts for URLs already in the map into status changes; unknown or
     * empty URLs are ignored. DOWNLOADING and DOWNLOADED are re-sent as AudioCache broadcasts with
     * the target path, CANCELLED only changes the status, and ERROR forwards the worker's message
     * when it has one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (cacheMap.hasItem(fileUrl)) {
                        final String sdPath = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.TO_PATH");
                        cacheMap.setStatus(fileUrl, CacheState.DOWNLOADING);
                        sendDownloadingBroadcast(fileUrl, sdPath);
                    }
                }
            }
            // This test starts a new if rather than an else-if, so a DOWNLOADING action also runs
            // through the checks below without matching any of them.
            if ("com.mivorio.dev627090.app671081.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (cacheMap.hasItem(fileUrl)) {
                        final String sdPath = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the entry is already
                        // marked downloaded once its status reads DOWNLOADED.
                        cacheMap.setDownloaded(fileUrl, true);
                        cacheMap.setStatus(fileUrl, CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
                        sendDownloadedBroadcast(fileUrl, sdPath, autoplay);
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (cacheMap.hasItem(fileUrl)) {
                        cacheMap.setStatus(fileUrl, CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev627090.app671081.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (cacheMap.hasItem(fileUrl)) {
                        cacheMap.setStatus(fileUrl, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorBroadcast(errorMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each send helper builds an implicit broadcast with the default category, so receivers must
     * match both action and category; these two carry the source URL under FROM_URI and the local
     * path under TO_PATH.
     */
    void sendDownloadingBroadcast(String fileUrl, String sdPath) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", fileUrl);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", sdPath);
        sendBroadcast(intent);
    }

    void sendDownloadedBroadcast(String fileUrl, String sdPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", fileUrl);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", sdPath);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * LOADED and SAVED carry the file name under FILENAME, the same extra the loader and saver
     * use.
     */
    void sendLoadedBroadcast(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    void sendSavedBroadcast(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the value sent is the file name, placed under
     * FILENAME.
     */
    void sendCancelledBroadcast(String url) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILENAME", url);
        sendBroadcast(intent);
    }

    void sendStatusBroadcast(String fileUrl, CacheState status) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum constant's name, e.g. "DOWNLOADED", and the entry's URL
        // goes under FILE.
        intent.putExtra("com.mivorio.dev627090.app671081.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILE", fileUrl);
        sendBroadcast(intent);
    }

    /**
     * This form puts the message under FILE, the no-argument form below puts "" there, and the
     * two-argument form at the end puts the URL under FILE and the text under ERROR_MESSAGE.
     */
    void sendErrorBroadcast(String message) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILE", message);
        sendBroadcast(intent);
    }

    void sendErrorBroadcast() {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILE", "");
        sendBroadcast(intent);
    }

    // Saves the currently loaded cache first, then loads the requested one.
    public void selectCache(String cacheName) {

        // An empty name is ignored. With nothing loaded the name is loaded at once; with a
        // different file loaded it is queued and the current map is saved first, the saver
        // receiver then starting the load; selecting the file already loaded just clears any
        // queued load.
        if (cacheName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(cacheName);
            } else {
                if (!cacheName.equals(loadedFileName)) {
                    queuedLoadFile = cacheName;
                    saveCache(loadedFileName);
                } else {
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Without overwrite, a URL the map calls cached whose file still exists is marked READY and
     * announced with ALREADY_IN_CACHE, returning true with no download; if that file is gone, it
     * falls through to a new download. A download also returns true; false means no map, an empty
     * URI or cache storage not available.
     */
    public boolean download(final String uri, boolean overwrite, boolean autoplay) {

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.isCached(uri)) {
                    String sdPath = cacheMap.getPath(uri);
                    File cacheFile = new File(sdPath);
                    if (cacheFile.exists()) {
                        cacheMap.setStatus(uri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", sdPath);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                if (CacheSettings.isCacheAvailable()) {
                    // The entry is marked QUEUED before the worker starts; the downloader's
                    // DOWNLOADING broadcast moves it on through the receiver.
                    cacheMap.setStatus(uri, CacheState.QUEUED);
                    File folder = new File(cacheMap.getCacheFolder());
                    // mkdirs also returns false when the folder already exists, so its result is
                    // not used here.
                    folder.mkdirs();
                    String sdPath = cacheMap.generatePath(uri);
                    cacheMap.setPath(uri, sdPath);
                    Intent downloadFileIntent = new Intent(this, FileDownloader.class);
                    downloadFileIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", uri);
                    // The path is read back from the map after setPath, so the worker writes to
                    // the path the entry now records.
                    downloadFileIntent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", cacheMap.getPath(uri));
                    downloadFileIntent.putExtra("com.mivorio.dev627090.app671081.extra.ACCEPT_HEADER", "audio/*");
                    downloadFileIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", autoplay);
                    // The downloader always receives false here; the caller's overwrite flag only
                    // decides whether the cached-file check above is skipped.
                    downloadFileIntent.putExtra("com.mivorio.dev627090.app671081.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadFileIntent.putStringArrayListExtra("com.mivorio.dev627090.app671081.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    startService(downloadFileIntent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only an entry in DOWNLOADING gets a CANCEL intent sent to FileDownloader; QUEUED and every
     * other state are left alone here. The status changes only when the downloader's CANCELLED
     * broadcast reaches the receiver.
     */
    public void cancelDownload(String fileUrl) {

        if (cacheMap != null) {
            if (fileUrl != null && fileUrl.length() > 0) {
                CacheState status = cacheMap.getStatus(fileUrl);
                if (status != CacheState.QUEUED) {
                    if (status == CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.mivorio.dev627090.app671081.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                FileDownloader.class);
                        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", fileUrl);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as the entry counts as cached with a non-empty path, before the
     * deletion ends; the real outcome comes later as a DELETED or ERROR broadcast. If the file is
     * already missing, the entry is reset at once and no broadcast is sent.
     */
    public boolean deleteCachedFile(final String uri) {

        boolean success = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (CacheSettings.isCacheAvailable()) {
                    if (cacheMap.isCached(uri)) {
                        success = true;
                        final String sdPath = cacheMap.getPath(uri);
                        if (sdPath != null && sdPath.length() > 0) {
                            File deleteFile = new File(sdPath);
                            if (deleteFile.exists()) {
                                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

                                    @Override
                                    public void onFinished(boolean deleted) {

                                        // The callback can run after onDestroy set cacheMap to
                                        // null, hence the check; a deleted file leaves the entry
                                        // READY but no longer downloaded.
                                        if (deleted) {
                                            if (cacheMap != null) {
                                                cacheMap.setDownloaded(uri, false);
                                                cacheMap.setStatus(uri, CacheState.READY);
                                            }
                                            sendDeletedBroadcast(uri, sdPath);
                                        } else {
                                            // The message comes from a string resource formatted
                                            // with the path, and the URL goes out under FILE in
                                            // the two-argument error broadcast.
                                            String deleteErrorString =
                                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, sdPath);
                                            sendErrorBroadcast(uri, deleteErrorString);
                                        }
                                    }
                                });
                                task.execute(sdPath);
                            } else {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Reports a finished deletion with the URL under FROM_URI and the removed file's path under
     * TO_PATH.
     */
    void sendDeletedBroadcast(String fileUrl, String path) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", fileUrl);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Carries both the URL and a readable message, unlike the one-argument form, which puts its
     * message under FILE.
     */
    void sendErrorBroadcast(String fileUrl, String error) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app671081.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FILE", fileUrl);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
