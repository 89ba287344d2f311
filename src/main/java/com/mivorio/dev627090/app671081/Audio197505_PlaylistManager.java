/*
 * Loads, expands and saves a single playlist held in a static field, handling each request action
 * on the IntentService worker thread and reporting every outcome by broadcast. Each status change
 * is written to private SharedPreferences, so other components can read it through the static
 * getStatus helpers without binding. CANCEL is acted on in onStartCommand, which runs on the main
 * thread while a job may still be running; it sets a volatile flag and cancels the current loader
 * or expander, and the worker checks these once the blocking call returns. A successful EXPAND
 * replaces the current playlist and can chain a save.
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

public class Audio197505_PlaylistManager extends IntentService {

    /**
     * The LOAD, EXPAND and SAVE actions are dispatched in onHandleIntent; CANCEL takes effect in
     * onStartCommand instead.
     */
    public static final String INTENT_ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.action.CANCEL";
    /**
     * Preferences file holding the latest status name under PREFKEY_STATUS, written by setStatus
     * and read by getStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev627090.app671081.Audio197505.PlaylistManager";
    public static final String PREFKEY_STATUS = "STATUS";

    /**
     * Extra keys use this prefix, which differs from the action prefix, so senders and receivers
     * must use these constants rather than build keys themselves.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev627090.app671081.PlaylistManager.extra";
    public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + ".FILENAME";
    public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + ".STATUS";

    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it on the worker
     * thread, setPlaylist replaces it from outside, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts take their STATUS extra from it, while
     * other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. A cancelled load returns null and
     * leaves the status unchanged; one with an error but no exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before the blocking load so that onStartCommand can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the request time.
                // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age
                // 90000000, which is over the limit, so the status is STALE and nothing is read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off; a negative age, from
                    // a timestamp later than now, counts as stale.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        // Reading happens only after the freshness check, so a stale file is never
                        // parsed.
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else setStatus(PlaylistStatus.STALE);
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
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running; returns UNKNOWN when no status has been stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException does the same after printing the stack trace. On success the
     * status becomes SAVED before PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; onDestroy leaves this one running because the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saveDoneIntent = new Intent();
                saveDoneIntent.setAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveDoneIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                sendBroadcast(saveDoneIntent);

                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so by the time a broadcast goes out, getStatus in a receiver
     * already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the in-memory status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) { errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename); }
        if (playlistId != null) { errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers query the persisted status, so they reflect the last value written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio197505_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio197505_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly, but not while
        // saving, so a save in progress is not cut short; a running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // With no extra, a saved playlist older than 86400000 ms, one day, is treated as
                // stale.
                final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadDoneIntent = new Intent();
                                loadDoneIntent.setAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getPlaylist see the new one.
                                currentPlaylist = loadedPlaylist;
                                loadDoneIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                                sendBroadcast(loadDoneIntent);
                            }
                        } else {
                            Intent loadDoneIntent = new Intent();
                            loadDoneIntent.setAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            loadDoneIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                            loadDoneIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            sendBroadcast(loadDoneIntent);
                        }
                    } else {
                        // Cancellation is reported through the generic ERROR broadcast with the
                        // CANCELLED_LOADING status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // Expansion builds on the playlist already loaded; with no current playlist it
                // fails with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied: getStringArray with the default 0
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty check; if the save flag
                    // is set, savePlaylist then rejects the null name and reports ERROR_SAVING
                    // after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts skips it; the status set here is
                    // recognised below so it is reported only once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist == null ? null : playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Playlist metadata is copied onto the expander so the built
                                // playlist keeps it.
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.info = playlist.info;

                                // expand can be interrupted by onStartCommand or onDestroy calling
                                // cancel, which the checks below detect.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent expandDoneIntent = new Intent();
                            expandDoneIntent.setAction("com.mivorio.dev627090.app671081.Audio197505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers that call getPlaylist get
                            // the expanded playlist.
                            currentPlaylist = expanded;
                            expandDoneIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(expandDoneIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; this line covers
                // the other case too before it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach a job that is
        // blocking the worker. The flag stays set for the rest of this instance, and the intent is
        // still passed to super like any other.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
