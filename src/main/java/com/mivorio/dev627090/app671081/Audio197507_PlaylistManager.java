/*
 * Runs playlist work on the IntentService worker thread: load requests read a saved playlist and
 * reject it when it is too old, expand requests build a fuller playlist from four string-array
 * resources, and save requests write the current playlist to a file. Results are shared in two
 * ways: the playlist goes into the static currentPlaylist, and progress goes into a status that
 * writeStatus keeps both in a field and in SharedPreferences, where readStatus and the is...
 * queries can read it from any context. Each outcome is announced by a broadcast carrying the
 * filename, the playlist id or the status name. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running loader and expander through volatile fields, so the
 * worker checks those flags before it broadcasts a result.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists.
 */
public class Audio197507_PlaylistManager extends IntentService {
	// Loaded playlists older than this are considered stale. The default is 1 day.
	public static final long DEFAULT_MAX_PLAYLIST_AGE = (1000 * 60 * 60 * 24);

	/**
	 * SharedPreferences file and key that hold the persisted status name, so the status can be
	 * read without binding to this service.
	 */
	private static final String PREF_NAME = "com.mivorio.dev627090.app671081.Audio197507.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing in this class sets it back to false, so it stays set
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in use, kept in fields so a cancel request or onDestroy can reach
	 * them from another thread; playlistFile is replaced by each load and by each save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance and is visible to other classes in the
	 * package; load and expand replace it and save reads it, with no locking.
	 */
	private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist shared with the rest of the app.
	 *
     * @param newValue New current playlist.
     */
    static void writeCurrentPlaylist(final Playlist newValue) {
        currentPlaylist = newValue;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Sets the field before persisting because sendErrorBroadcast and the NOT_LOADED broadcast
	 * read the field; commit writes synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void writeStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}	

	// Broadcast actions and message extra keys.
	//
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// extras:
	// 		PlaylistManager.extra.FILENAME -> <String including path>
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// extras:
	// 		PlaylistManager.extra.STATUS -> <String>
	//		PlaylistManager.extra.FILENAME -> <String including path>
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// extras:
	// 		PlaylistManager.extra.PLAYLIST_ID -> <String>
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// extras:
	// 		PlaylistManager.extra.FILENAME -> <String including path>
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.ERROR";
	// extras:
	//		PlaylistManager.extra.STATUS -> <String>
	//		PlaylistManager.extra.FILENAME -> <String including path>
	//		PlaylistManager.extra.PLAYLIST_ID -> <String>



	// Actions for use in the Intent struct when calling startService(Intent intent) for this IntentService
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.LOAD";
	// extras:
	// 		PlaylistManager.extra.FILENAME -> <String including path>
	//		PlaylistManager.extra.MAX_AGE_MILLISECS -> <long> (Optional: Defaults to 1 day)
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.EXPAND";
	// extras:
	//		PlaylistManager.extra.FILES_RES_ID -> <int>
	//		PlaylistManager.extra.TITLES_RES_ID -> <int>
	//		PlaylistManager.extra.DESCRIPTIONS_RES_ID -> <int>
	//		PlaylistManager.extra.TRACK_TYPES_RES_ID -> <int>
	//		PlaylistManager.extra.SAVE_AFTER_EXPANDING -> <boolean> (Optional: Defaults to false)
	//		PlaylistManager.extra.FILENAME -> <String including path> (Optional: Required and used only if "SAVE_AFTER_EXPANDING" is true)
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.SAVE";
	// extras:
	//		PlaylistManager.extra.FILENAME -> <String including path>
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.CANCEL";
	// No extras.

	// Message extras.
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



	// Status queries.
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// These queries read the persisted status rather than the field, so they answer for any
		// caller context even when no service instance exists.
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	public Audio197507_PlaylistManager() {
		super("Audio197507_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request instead of waiting behind it.
		if ((intent != null)) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistFile != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has a cancel method; the worker sees both through their isCancelled checks.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so destroying the service does not mark a save
		// in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first; loadPlaylist then overwrites it with the outcome.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives 86,400,000 ms, one day; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Avoid broadcasting while a sub-task is being cancelled
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// Cancellation wins over any result, so a playlist that finished loading
						// just as cancel arrived is discarded and reported as an error with status
						// CANCELLED_LOADING.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if
						// read returned null.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast goes out, so receivers
						// can fetch it with getCurrentPlaylist.
						writeCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist a previous load or expand published; with
				// none, it reports ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off, but a null one does not: with the flag
					// set and no filename, savePlaylist receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding =  ("".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Avoid broadcasting while a sub-task is being cancelled
					final boolean cancelledBeforeExpanding = cancelled;

					if (cancelledBeforeExpanding) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							// Carries the source playlist's id and title into the expander, along
							// with the annotation, info, creator and image set below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Outcomes are checked in order: cancel before expanding, cancel during
					// expanding, no result, success; only success publishes the new playlist.
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if ((expander != null) && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							writeCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers hear of the
							// expansion first and then of SAVED or an error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh; other paths return
	 * null with the reason left in status, except a cancelled loader that did not fail, which
	 * leaves status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Time is taken before loading, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE; a timestamp after now gives a
					// negative age, which is also STALE.
					final long age = now - playlistFile.timestamp;

					// A playlist older than maxAge (or dated in the future) is stale and is not loaded.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnf) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would be reported as ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reports success only after save returns without an IOException; every other path, including
	 * bad input, ends as ERROR_SAVING with an error broadcast naming the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saveSucceeded = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a cancel arriving during the save sets this loader's
			// state.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					saveSucceeded = true;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saveSucceeded) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * The status extra is always the current field value, so callers write the error status before
	 * calling; filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}
