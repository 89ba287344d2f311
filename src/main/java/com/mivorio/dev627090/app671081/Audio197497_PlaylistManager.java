/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) on the
 * single worker thread of an IntentService, which handles queued intents one at a time in order.
 * Each step records a PlaylistStatus through updateStatus, which also persists it to
 * SharedPreferences so the static helpers at the end can report it to other components. Results go
 * out as broadcasts with CATEGORY_DEFAULT. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save read it, so one of those or
 * setCurrentPlaylist must run before them. A cancel is caught in onStartCommand on the main thread
 * and reaches the worker through the volatile fields.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197497_PlaylistManager extends IntentService
{

	/**
	 * Written only by updateStatus and read by broadcastError for EXTRA_STATUS; volatile because
	 * onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared in this instance, so every later load or expand
	 * handled by the same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each loadPlaylist and savePlaylist call, so after a save it refers to the saving
	 * loader, and cancel and onDestroy act on that one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives a stopped service instance for as long as the process
	 * lives, and getCurrentPlaylist and setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;

	public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev627090.app671081.Audio197497.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	// broadcasts
	public static final String PLAYLIST_BASE = "com.mivorio.dev627090.app671081.Audio197497.PlaylistManager";
	/**
	 * LOADED carries EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, NOT_LOADED carries
	 * EXTRA_STATUS and EXTRA_FILENAME, and ERROR carries EXTRA_STATUS plus whichever of filename
	 * or playlist ID is known.
	 */
	public static final String PLAYLIST_EXPANDED = PLAYLIST_BASE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED = PLAYLIST_BASE + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PLAYLIST_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = PLAYLIST_BASE + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = PLAYLIST_BASE + ".broadcast.ERROR";

	// extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource IDs name string arrays that are read and passed together to the expander;
	 * each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	/**
	 * Defaults to 86400000 ms (24 h) in onHandleIntent; a value of zero or less turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// actions
	public static final String ACTION_CANCEL = PLAYLIST_BASE + ".action.CANCEL";
	public static final String ACTION_EXPAND = PLAYLIST_BASE + ".action.EXPAND";
	public static final String ACTION_LOAD = PLAYLIST_BASE + ".action.LOAD";
	public static final String ACTION_SAVE = PLAYLIST_BASE + ".action.SAVE";

	/** The only constructor for the class. */
	public Audio197497_PlaylistManager() {
		super ("Audio197497_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel request is handled here right away instead of waiting
		// in the queue of intents for onHandleIntent.

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // used for queued intents

				// cancel any current ones

				// cancel loading of playlist
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// cancel expansion of playlist
				if (expander != null) {
					expander.cancel();
				}

				// stop this service
				stopSelf();
			}
		}

		// The superclass still queues this intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread and picks a branch by action; an unknown action or a null intent
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				Intent intentWant = null;
				long maxAgeMillisecs;

				// Get filename for the playlist to load and the max age
				// (staleness) of the playlist in milliseconds.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if this intent has been cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// On this path loadPlaylist has already set FRESH; a null result keeps the
						// STALE, NOT_FOUND or ERROR_LOADING status it set.
						if (playlist != null) {
							if (playlist != null) {
								intentWant = new Intent();
								intentWant.setAction(PLAYLIST_LOADED);
								intentWant.addCategory(Intent.CATEGORY_DEFAULT);

								// update current loaded playlist
								currentPlaylist = playlist;

								intentWant.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentWant);
							}
						} else {
							intentWant = new Intent();
							intentWant.setAction(PLAYLIST_NOT_LOADED);
							intentWant.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from loadPlaylist, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentWant.putExtra(EXTRA_STATUS, status.name());
							intentWant.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentWant);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion starts from the playlist held now; with none, the branch at the bottom
				// reports ERROR_EXPANDING with neither filename nor ID.
				Playlist playlistUnexpanded = Audio197497_PlaylistManager.currentPlaylist;
				if (playlistUnexpanded != null) {
					String playlistUnexpandedId = playlistUnexpanded.id;
					// Get extras passed with intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received before this point skips reading resources and building
					// altogether.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUnexpanded.id);
						return;
					} else {

						if (playlistUnexpanded != null) {
							// expand playlist (generates playlist filled with tracks)
							Resources res = getResources();
							if (res != null) {
								// A new expander per request copies the unexpanded playlist's id,
								// title and metadata fields, then builds a new Playlist from the
								// four arrays.
								expander = new Playlist.PlaylistExpander(
									playlistUnexpanded.id, playlistUnexpanded.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.creator = playlistUnexpanded.creator;

									expander.annotation = playlistUnexpanded.annotation;

									expander.info = playlistUnexpanded.info;

									expander.image = playlistUnexpanded.image;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// built playlist and leaves currentPlaylist unexpanded.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUnexpandedId);
					} else if (playlist == null) {
						// No playlist was found
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistUnexpandedId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {

							Intent intentWant = new Intent();
							intentWant.setAction(PLAYLIST_EXPANDED);
							intentWant.addCategory(Intent.CATEGORY_DEFAULT);

							// update current loaded playlist
							currentPlaylist = playlist;

							intentWant.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentWant);
						}

						// The EXPANDED broadcast has already gone out, so listeners get it before
						// the SAVED or ERROR broadcast from the save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// there is no playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// Saves whatever is current; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}//end onHandleIntent

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null and leaves status as
	 * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before the load, so the age is measured from when loading began.
				long loadTime = System.currentTimeMillis();

				// Try and load the playlist from file
				loader.load(this, filename);

				// A cancelled but not failed load sets no status here, so it stays LOADING as
				// onHandleIntent set it.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The playlist could not be loaded
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// A playlist was found. Is it too old?
					long playlistAgeMillisecs = loadTime - loader.timestamp;

					// With maxAge 86400000, a timestamp 1000 ms before loadTime gives age 1000 and
					// is read as FRESH; a timestamp after loadTime gives a negative age and is
					// STALE unless maxAge is zero or less.
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						// load the playlist
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						// Stale playlist. Too old
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file gives NOT_FOUND
				// rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// If this check fails, saved stays false and control falls through to the ERROR_SAVING
		// branch below.
		if (playlist != null && filename != null && !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			// Overwrites the loader field; onDestroy leaves this loader alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					// Save the playlist
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			} else {
				return;
			}
		}

		if (saved) {
			updateStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);

		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		return;
	}

	/**
	 * Every call comes from the worker thread, so the blocking commit below does not hold up the
	 * main thread; the persisted value is what readStatus returns to other components.
	 */
	private void updateStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
			if (playlistManagerPrefsEditor != null) {
				playlistManagerPrefsEditor.putString(PLAYLIST_MANAGER_STATUS, value.name());

				playlistManagerPrefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so each caller runs updateStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// cancel any currently loading or expanding playlist
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// STATIC CONVENIENCE METHODS

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key was never written; Enum.valueOf throws
		// IllegalArgumentException for a stored name that is not a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read status from SharedPreferences
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, which is not reset when the service stops, so they
	 * report the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE works on, without loading it
	 * from a file first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
