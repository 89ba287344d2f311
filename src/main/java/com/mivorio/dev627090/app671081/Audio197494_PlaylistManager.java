/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome by broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result in a static playlist. EXPAND builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander and can then save it. SAVE
 * writes the static playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static query methods read back. A CANCEL intent is acted on
 * in onStartCommand, which flags the running loader or expander and stops the service.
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

public class Audio197494_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND replace it on success, SAVE
     * writes it, and the static accessors let other classes read or set it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancel flag are written on the worker thread or in onStartCommand
     * and read across threads, hence volatile; they persist between intents while this instance
     * lives.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError reads this
     * field, not the stored value.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, so once a CANCEL reaches this instance, every later LOAD or EXPAND on
     * it also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio197494_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio197494_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus stored, so any component with a context can query progress
     * without a reference to the service; with nothing stored the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is always written from an enum name() by setStatus, so valueOf
            // maps it back to the same constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here as well, since an EXPAND with SAVE_AFTER_EXPANDING goes on to call
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels unfinished work when the service is torn down; the loader is spared while saving
     * because savePlaylist reuses the same field for its writer.
     */
    @Override
    public void onDestroy()
    {
        // saving has to run to completion
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            // Cancel a pending or running load
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled regardless of status, unlike the loader check above.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            // Cancel a pending or running expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        // Each action first sets its in-progress status, so the isLoading/isExpanding queries see
        // it while the job runs.
        if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.LOAD".equals(action))
        {
            // LOAD
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, one day; zero or less disables the age check in
            // loadPlaylist.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander check can trip on an expander left from an earlier EXPAND on this
                // instance, not only on this load.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a fresh, uncancelled load;
                        // status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // STATUS holds the reason set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // This local shadows the static field; the static one is assigned through the class
            // name further down.
            final Playlist currentPlaylist = getPlaylist();
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                final String playlistId = currentPlaylist.id;
                // All four resource ids must be supplied, since the default of 0 goes straight to
                // getStringArray.
                final int filesResourceId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save is still attempted and
                // savePlaylist then ends with ERROR_SAVING.
                if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                {
                    saveAfterExpanding = true;
                }
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null)
                        {
                            String[] filenames = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResourceId);
                            
                            // These fields are copied from the current playlist so the expanded
                            // one keeps its metadata; the id and title were given to the
                            // constructor.
                            expander.annotation = currentPlaylist.annotation;
                            expander.creator = currentPlaylist.creator;
                            expander.info = currentPlaylist.info;
                            expander.image = currentPlaylist.image;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // A null expander here means getResources returned null and no playlist was built,
                // which falls through to ERROR_EXPANDING below.
                if ((expander == null) || (!expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        // EXPANDED is set and broadcast before any save, so a following save moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio197494_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
            // Saves whatever the static playlist holds; a null playlist or an empty or null
            // filename ends in ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.CANCEL".equals(action))
        {
            // CANCEL
            // We handle this at onStartCommand()
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is why
     * CANCEL is handled here rather than waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                // Setting the loader state directly is what loader.isCancelled later reports, both
                // inside loadPlaylist and in the LOAD branch.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failed read, stale file, missing file or I/O error. All but a cancel
     * set a status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasFailed()))
                {
                    // Reading was cancelled or failed
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // On a cancel no status is set here, leaving LOADING in place until the LOAD
                    // branch sets CANCELLED_LOADING.
                    return null;
                }
                // Worked example: now 1,000,000 and timestamp 900,000 give age 100,000, within the
                // one-day default, so the file is read; a timestamp later than now gives a
                // negative age and counts as stale.
                long age = now - loader.timestamp;
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                {
                    // No age limit or the file is recent enough -- load the playlist
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVE
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy and CANCEL act on this writer from now on;
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString("STATUS", status.name());
        // commit writes before returning, so a getStatus call made after this sees the new value.
        editor.commit();
    }

    /**
     * Callers must set the failure status first, because its name is taken from the status field
     * when the broadcast is built; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197494.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
