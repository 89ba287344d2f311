/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save read, so a load or
 * setCurrentPlaylist must come first. Every status change is committed to private
 * SharedPreferences, so the static status helpers can answer from any ContextWrapper without a
 * reference to the service. A cancel request is caught in onStartCommand on the main thread, so it
 * can mark the running loader or expander while the worker is still busy.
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

public class Audio197504_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; only PLAYLIST_NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev627090.app671081.Audio197504.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age for a load request: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	/**
	 * Shared by every instance of the service and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * updates these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set by a cancel request and never cleared, so for the rest of this instance's life every
	 * later load or expand also ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio197504_PlaylistManager()
	{
		super("Audio197504_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finished without cancellation and the file is fresh
	 * enough. Otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or the earlier
	 * status if the loader is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before load, so age is measured from the start of the request;
				// e.g. with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// before now is over the limit and gives STALE, and a timestamp later than now
				// gives a negative age and is STALE too.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;

					// A non-positive max age means the saved playlist never goes stale
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// The file is read only after the age check passes, so a stale playlist is
						// never parsed.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnf)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and STATUS key that setStatus writes.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197504.PlaylistManager", Context.MODE_PRIVATE);
		// With nothing stored the result is UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(intent);
					// Returning here skips the error path below, which is reached only on bad
					// input or an IOException from save.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcastError and onDestroy in this instance; the preference copy
		// serves readStatus callers elsewhere.
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197504.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they report the last committed value even when
	 * no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader doing a save is left alone so its write can finish; otherwise only a running or
		// pending loader is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            // Intents arrive here one at a time on the worker thread, in the order they were
            // started.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result, even a playlist that did load; the
                    // expander check also catches a cancel left over from an earlier expand in
                    // this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist becomes current before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist; the status is
							// already FRESH from loadPlaylist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcast);
                    }
                }
                else
                {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist, expansion fails at once, and the error broadcast
                // carries neither a filename nor an id.
                Playlist source = currentPlaylist;

                if (source != null)
				{
					String sourceId = source.id;
					Playlist playlist = null;
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;

					// A missing id defaults to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException; all four ids must be
					// supplied.
					int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this check; with the save flag set,
					// savePlaylist then rejects it and the status goes from EXPANDED to
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else if (source != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander is stored in the field before it runs, so a cancel
							// request on the main thread can reach it during expansion.
							expander = new Playlist.PlaylistExpander(source.id, source.title);

							if (expander != null)
							{
								filenames = resources.getStringArray(filenamesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);

								// Creator, annotation, info and image are copied from the source playlist.
								expander.annotation = source.annotation;
								expander.info = source.info;
								expander.image = source.image;
								expander.creator = source.creator;

								playlist = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}
					// As with a load, a cancel seen after expansion discards the result, and the
					// error broadcast names the source playlist by the id saved earlier.
					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcast);
						}
						// The save uses the expanded playlist, which has just replaced
						// currentPlaylist, and moves the status from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so the cancel reaches the
		// loader or expander that onHandleIntent is running at that moment.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
            cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
