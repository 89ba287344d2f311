/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a file into a Playlist, subject to an age
 * limit. EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Successful LOAD and EXPAND results replace the
 * static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or a setCurrentPlaylist call
 * must come first. Every phase change goes through setStatus, which keeps the status in a field
 * and in SharedPreferences so other components can poll it through the static helpers, while a
 * CANCEL intent is acted on in onStartCommand on the main thread.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197511_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and read by other classes; a successful LOAD or EXPAND replaces it
     * before its broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent on the main thread and never cleared in this class, so once set,
     * later LOAD and EXPAND requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Worker-thread objects kept in fields so onStartCommand and onDestroy, which run on the main
     * thread, can cancel them; volatile so the writes are seen across threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirror of the persisted status, used for the STATUS extra of outgoing broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audio197511_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio197511_PlaylistManager");
        // Only the field is set here; the persisted value keeps whatever was last written until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when reading was cancelled or
     * failed. A cancelled read leaves the status as the caller set it; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMillis = currentTime - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the age check; otherwise a negative age
                    // (timestamp in the future) counts as stale. Example: with the default of
                    // 86,400,000 ms, an age of 90,000,000 ms gives STALE and a null result.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = loader.read(this);
                        // FRESH is set only after read returns; if read throws, a catch below sets
                        // NOT_FOUND or ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes, so the status can be read from
        // other components and after the service has stopped.
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // setStatus stores enum names, so valueOf maps them back; a missing key yields
            // UNKNOWN.
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here on the main thread because onHandleIntent takes intents one at a time
            // and would only see CANCEL after the running request had finished.
            if ("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the loader field for
        // the write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty name fails before any loader is created; the error broadcast
                // then has no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a result: a playlist read before CANCEL arrived is
                // dropped, and currentPlaylist is left unchanged.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before sendBroadcast so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The STATUS extra carries whatever status loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String expandedPlaylistFilename = null;
                // Expansion starts from the shared current playlist; without one, control falls to
                // the ERROR_EXPANDING broadcast after this block, with no playlist id.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    playlistId = expandingPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    int filesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null one passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before use so that a CANCEL arriving during
                            // expand can reach it.
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.info = expandingPlaylist.info;
                                playlistExpander.creator = expandingPlaylist.creator;
                                playlistExpander.annotation = expandingPlaylist.annotation;
                                playlistExpander.image = expandingPlaylist.image;
                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // True only when an expander exists and reports cancelled; the built playlist
                    // is then discarded.
                    if (!(expander == null || !expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the current playlist is replaced before broadcasting,
                            // and the optional save below writes this same playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving sets its own SAVED or ERROR_SAVING status and sends its broadcast
                        // after the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, expandedPlaylistFilename);
                            return;
                        }
                        return;
                    } else {
                        // Reached when getResources returned null or the build produced null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                // Saves the shared current playlist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees the save loader, which it leaves
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The return skips the error path; an IOException is logged and falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus call elsewhere right afterwards sees the
        // new value; the field is set first for broadcasts built on this thread.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call, not
     * whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so callers must set the error status before calling this.
        broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
