/*
 * Background IntentService that loads, expands and saves a playlist one request at a time on its
 * worker thread, sharing the result through the static currentPlaylist. Each step records a status
 * with setStatus, which keeps it in a volatile field and also commits it to shared preferences, so
 * the static getStatus and is* helpers can read it from any context. Results go out as broadcasts
 * carrying the filename, playlist id or status name. Expanding starts from currentPlaylist, so a
 * load or setCurrentPlaylist has to come first. A cancel request is handled in onStartCommand on
 * the main thread and sets flags that the worker checks.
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

public class Audio197491_PlaylistManager extends IntentService
{
	public static final String
			SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager";

	private static final String
			SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Actions and extras read by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand
	 * instead.
	 */
	public static final String
			ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.action.LOAD",
			EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS",

			ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.action.EXPAND",
			EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

			ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.action.SAVE",

			ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.action.CANCEL";

	/**
	 * Actions and extras of the result broadcasts; each broadcast is sent with CATEGORY_DEFAULT.
	 */
	private static final String
			BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.broadcast.ERROR",
			EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS",

			BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID",

			BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

			BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197491.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * The most recent expander and loader, kept so that onDestroy and a cancel request can stop
	 * them mid-run.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so the playlist outlives a single service instance while the process lives and is
	 * reachable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the last status this instance set; getStatus reads the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

	public Audio197491_PlaylistManager()
	{
		super("Audio197491_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the stored data
	 * is young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged after a cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader!=null)
		{
			try
			{
				// Sampled before load, so the age is measured from when this request began.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed loader leaves nothing to read. The method then returns
				// null; a cancelled load keeps its status and a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = (now - loader.timestamp);

					// A maxAge of zero or less turns the age check off. With the default of
					// 86400000 ms, a timestamp 90000000 ms old gives STALE and nothing is read. A
					// timestamp in the future gives a negative age and also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers outside the service see its last state; UNKNOWN if
	 * none was ever stored. valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences pm = context.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (pm!=null && pm.contains(SHARED_PREFS_STATUS))
			status = PlaylistStatus.valueOf(pm.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio197491_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. Success ends in SAVED plus BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;

		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so onDestroy sees this save loader and leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist); //gave it a playlist to contain

			if (loader!=null)
			{
				try
				{
					loader.save(this, filename);

					saved = true;

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Sent after setStatus because broadcastError copies the status field into the intent.
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then commits to preferences synchronously, so a getStatus call
	 * right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences pm = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (pm!=null)
		{
			final SharedPreferences.Editor editor = pm.edit();

			if (editor!=null)
			{
				editor.putString(SHARED_PREFS_STATUS, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		// SAVING and EXPANDING both count as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled unless a save is under way. A running or
		// pending expander is always cancelled.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String filename;
		String playlistId;
		Playlist playlist = null;

		if (intent!=null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86400000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);

				if (filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancel that comes in after
					// loading finished still reports CANCELLED_LOADING, and the playlist is never
					// published.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (playlist!=null)
					{
						if (playlist!=null)
						{
							Intent	broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before the
							// broadcast goes out.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status sent is whatever loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;

				// Expands the shared current playlist; if there is none, the else branch reports
				// ERROR_EXPANDING with neither id nor filename.
				playlist = currentPlaylist;

				if (playlist!=null)
				{
					playlistId = playlist.id;

					// Each id is 0 when its extra is missing; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int	filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Needs the flag set; a null filename still passes this test and then fails
					// inside savePlaylist with ERROR_SAVING.
					saveAfterExpanding  =  (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					if (cancelled)
					{
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist!=null)
					{
						final Resources resources = getResources();

						if (resources!=null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander!=null)
							{
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(typesId);

								// Copied onto the expander so the built playlist keeps these
								// fields of the one it replaces.
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;

								playlist = expander.expand(files, titles, descriptions, types).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported by the cancelled check above.
					}
					else if (expander!=null && expander.isCancelled())
					{
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist!=null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Runs on the same worker thread after the expanded broadcast, so the
						// persisted status moves from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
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

				// Saves whatever playlist is current; savePlaylist sets SAVING again and treats a
				// null playlist as an error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a load or
		// expand already running on the worker. The cancel intent is still queued afterwards, and
		// onHandleIntent does nothing with it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader!=null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
