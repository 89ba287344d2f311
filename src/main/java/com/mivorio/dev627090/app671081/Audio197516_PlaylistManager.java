/*
 * Runs playlist work on the IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intent actions, and reports each outcome as a broadcast. A LOAD reads a file through a
 * PlaylistLoader and, if it is fresh, publishes it in the static currentPlaylist. An EXPAND builds
 * a new playlist from currentPlaylist plus four string-array resources and may then save it, and a
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers can query progress from any context. CANCEL is
 * acted on in onStartCommand on the main thread, by flagging and cancelling the active loader and
 * expander.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197516_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile like the fields below; it holds the most recent loader, not one per request.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send it, and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand; nothing in this class clears it, so it stays set for this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives service instances and is reachable through getPlaylist and
     * setPlaylist; LOAD and EXPAND replace it on success, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio197516_PlaylistManager() {
        // Used to name the worker thread
        super("Audio197516_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads without cancellation or failure and is young enough. A
     * maxAgeMillis of zero or less turns the age check off. With one day (86400000) and a file 25
     * hours old, the result is STALE and null. A timestamp in the future also counts as stale. If
     * the loader reports failure without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent loading does not add to the computed age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // timestamp is read from the loader after load; with now at 1000 and timestamp
                    // at 400, ageMillis is 600.
                    long ageMillis = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without a running
     * service; with nothing stored it returns UNKNOWN, and valueOf maps a stored enum name back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty name, or no playlist, ends in ERROR_SAVING and an ERROR broadcast without
     * creating a loader. On success the status goes SAVING then SAVED and PLAYLIST_SAVED carries
     * the file name; an IOException falls through to the same error path as bad input.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first, then commits synchronously to the preferences file that readStatus
     * reads, so the new status is stored by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status field, so callers must call setStatus with the error
     * status first; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * The two helpers below also count EXPANDING; for a stored SAVING, only isSavingOrExpanding
     * returns true.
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is cancelled by setting
        // the loader state directly, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the name is checked, so readers see a load in progress
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to one day; an explicit value of 0 or less turns the
                // age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation can come from the flag, from the loader state set by
                    // onStartCommand or onDestroy, or from a cancelled expander left by an EXPAND,
                    // and any of them overrides the load result.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // STATUS carries what loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers
                                // that call getPlaylist see it.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist, so a later setPlaylist does not swap the
                // input in the middle of the expansion.
                final Playlist inPlaylist = currentPlaylist;
                String playlistId = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a name other than the empty
                    // string; a null name still passes here and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    boolean doSave = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns early, so no expander is created once the service is cancelled.
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        if (inPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Reads the volatile field once, so the metadata copies and
                                    // the expand call all use the same expander.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.creator = inPlaylist.creator;
                                    currentExpander.image = inPlaylist.image;
                                    currentExpander.annotation = inPlaylist.annotation;
                                    currentExpander.info = inPlaylist.info;
                                    playlist = currentExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    // An expander cancelled while expand was running wins over any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in LOAD, currentPlaylist is replaced before the broadcast,
                                // and the id sent is the built playlist's id.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcast);
                            }
                            if (doSave) {
                                // Saving runs after PLAYLIST_EXPANDED is sent and moves the status
                                // on to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist replaces this status with ERROR_SAVING when there is no current
                // playlist or no usable name.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.CANCEL".equals(action)) {
                // No explicit action if cancelled
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, separate from the queued work, so cancellation reaches a
            // load or expansion already in progress; the intent is still passed to super and
            // queued, where onHandleIntent ignores it.
            if ("com.mivorio.dev627090.app671081.Audio197516.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Cancelling, so no more work to do
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
