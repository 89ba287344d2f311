package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background and reports the
 * results through broadcasts. The current status is also kept in shared preferences so that
 * it can be queried through the static methods.
 */
public class Audio197515_PlaylistManager extends IntentService {
	// Name of the worker thread.
	private static final String TAG = "Audio197515_PlaylistManager";

	// Actions for Intents.
	public static final String ACTION_LOAD =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.action.CANCEL";

	// Broadcasts from this class.
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent extras.
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences.
	private static final String PREFERENCES_FILENAME =
		"com.mivorio.dev627090.app671081.Audio197515.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Constants.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Static variables.
	private static Playlist currentPlaylist;

	// Variables.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Constructor.
	 */
	public Audio197515_PlaylistManager() {
		super(TAG);
	}

	// Static methods.

	/**
	 * Returns the current playlist.
	 *
	 * @return  The current playlist, or null if there is none.
	 */
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the stored status of the playlist manager is EXPANDING, false otherwise.
	 *
	 * @param context  A valid Context.
	 *
	 * @return  true if the playlist manager is currently expanding a playlist, false otherwise.
	 */
	/* package */ static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status of the playlist manager is LOADING or EXPANDING, false
	 * otherwise.
	 *
	 * @param context  A valid Context.
	 *
	 * @return  true if the playlist manager is currently loading or expanding a playlist, false
	 *          otherwise.
	 */
	/* package */ static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts, so callers waiting on a load also wait while an expansion runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status of the playlist manager is SAVING or EXPANDING, false
	 * otherwise.
	 *
	 * @param context  A valid Context.
	 *
	 * @return  true if the playlist manager is currently saving or expanding a playlist, false
	 *          otherwise.
	 */
	/* package */ static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the pref-stored status of the playlist manager.
	 *
	 * @param context  A valid Context.
	 *
	 * @return  The pref-stored status of the playlist manager.
	 */
	/* package */ static PlaylistStatus getStatus(final ContextWrapper context) {
		// Stays UNKNOWN when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pPrefs =
			context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (pPrefs != null && pPrefs.contains(PREF_STATUS)) {
			final String statusName = pPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, such as one renamed after it was written.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist  The current playlist.
	 */
	/* package */ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Instance methods.

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop a running loader, unless a save is in progress, and stop a running expander.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			// savePlaylist also keeps its object in loader; the SAVING check above keeps a save
			// that is still being written from being cancelled here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If cancelled, report the cancellation instead of what was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// Checked before the playlist, so a playlist loaded while a cancel arrived
						// never becomes current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist()
							// see the new playlist. The status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// A missing or stale playlist is reported apart from errors, together
						// with the current status.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE or NOT_FOUND from loadPlaylist, or ERROR_LOADING after an
						// IOException or when the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so a concurrent setCurrentPlaylist() cannot change the source
				// part-way through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four ids must be supplied; 0 is never a valid resource id, so
					// getStringArray() would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// If cancelled, report the cancellation and don't expand.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						// Get the various resources for the playlist.
						final Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.info = sourcePlaylist.info;
								expander.image = sourcePlaylist.image;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, send a broadcast about the cancellation. Otherwise, send
					// either a broadcast saying that the new playlist is expanded and ready, or
					// an error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename this only reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never cleared in this class, so every later load or expand handled by this same
			// instance reports cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// Cancel intents still go to super, so they are queued and later reach onHandleIntent,
		// which does nothing with them. The flags are set here, on the main thread, because
		// onHandleIntent handles one intent at a time and would only reach a queued cancel after
		// the running job ended.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the named playlist file.
	 *
	 * @param filename  The name of the playlist file.
	 * @param maxAgeMillisecs  The maximum age in milliseconds of the loaded file; if it is 0 or
	 *                         less, any age is accepted.
	 *
	 * @return  The loaded playlist, or null if loading failed, was cancelled or the file was
	 *          too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load() so the time spent loading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The operation may have been cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Negative when the file's modification time lies ahead of now; such a file
					// counts as stale unless maxAgeMillisecs is 0 or less. With the 86,400,000 ms
					// default, a file written 25 hours ago gives 90,000,000 and is stale.
					final long differenceMillisecs = now - loader.timestamp;
					// A stale file is not turned into a playlist.
					if (maxAgeMillisecs <= 0 || (differenceMillisecs >= 0 && differenceMillisecs <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the supplied playlist using the supplied filename.
	 *
	 * @param playlist  The current playlist.
	 * @param filename  The filename to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// We need a playlist and filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the earlier object in the shared field that onDestroy and onStartCommand
			// cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the playlist manager and updates shared preferences with the value.
	 *
	 * @param status  The status of the playlist manager.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pPrefs =
			getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (pPrefs != null) {
			final SharedPreferences.Editor pPrefsEditor = pPrefs.edit();
			if (pPrefsEditor != null) {
				pPrefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes before it returns, so a getStatus() call made afterwards reads
				// this value.
				pPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast notifying listeners about the current error status.
	 *
	 * @param filename  The filename of the playlist that had an error.
	 * @param playlistId  The ID of the playlist that had an error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so setStatus must be called before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
