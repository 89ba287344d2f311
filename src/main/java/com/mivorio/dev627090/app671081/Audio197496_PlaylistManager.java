/*
 * Runs playlist work in the background: LOAD reads a saved playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes the current playlist to a file. Queued
 * intents run one at a time on the worker thread in onHandleIntent, while CANCEL is acted on at
 * once in onStartCommand on the main thread. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so other components can poll it through the static helpers. The result
 * is kept in the static currentPlaylist, which EXPAND and SAVE both read, so EXPAND needs an
 * earlier LOAD or setCurrentPlaylist. Each outcome is announced by a broadcast.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev627090.app671081.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app671081.Playlist.PlaylistLoader;
import com.mivorio.dev627090.app671081.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197496_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by CANCEL on the main thread and read by the worker after loading and before expanding.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Most recent loader, used for both loading and saving; kept here so CANCEL and onDestroy can
	 * mark it cancelled mid-run.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Current expander, kept so CANCEL and onDestroy can cancel an expansion that is running or
	 * pending.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * The playlist held by this manager, stored statically so other components can reach it.
	 */
	private static Playlist currentPlaylist;

	public Audio197496_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio197496_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * CANCEL is handled here because queued intents wait for the running one, so a CANCEL sitting
	 * in the queue would only arrive after the load or expansion it was meant to stop had
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work starts, so isLoadingOrExpanding reports true while the
				// file is being read.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a value of zero or less turns off the age check in
				// loadPlaylistFile.
				final long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylistFile(filename, maxAgeInMilliSecs);
				}

				// Checked after the load returns, so a playlist read successfully is still dropped
				// if a cancel came in meanwhile.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist here means the status is NOT_FOUND, STALE or ERROR_LOADING.
				// Receivers get that status in the broadcast.
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}

			} else {
				if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					// Captured before expansion so that every error broadcast below carries the id
					// of the playlist being expanded.
					final String playlistID = currentPlaylist.id;

					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					Playlist playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								// Copied from the source playlist so the expanded playlist keeps
								// its info, image, annotation and creator.
								expander.info = currentPlaylist.info;
								expander.image = currentPlaylist.image;
								expander.annotation = currentPlaylist.annotation;
								expander.creator = currentPlaylist.creator;

								// The arrays go to expand in the order files, titles,
								// descriptions, track types, and build() returns the new Playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; for example, flag true and filename null
					// gives true, and savePlaylistFile then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							&& !"".equals(filename);

					// Checked after expansion, so a result is thrown away if the expander was
					// cancelled while it ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}

					// Runs after the EXPANDED broadcast, moving the status on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylistFile(playlist, filename);
					}

				} else {
					if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// A null current playlist or an empty filename ends as ERROR_SAVING with
						// an error broadcast.
						savePlaylistFile(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME"));
					} else {
						if ("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.action.CANCEL".equals(action)) {
							// Do nothing it is handled in onStartCommand()

						}
					}
				}
			}
		}
	}

	/**
	 * The loader is left alone while saving so a save can finish; a pending or running load or
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Get the currently loaded (or expanded) playlist.
	 * 
	 * @return The {@link Playlist} currently held by this manager, or <code>null</code> if no {@link Playlist} is currently loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the playlist currently held by this manager.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null with
	 * NOT_FOUND, STALE or ERROR_LOADING, or with LOADING left unchanged when the load was
	 * cancelled.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeInMilliSecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to use when the load was cancelled or failed.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;

					// With the one-day default of 86,400,000 ms, a file whose timestamp is
					// 90,000,000 ms old is STALE; a timestamp in the future gives a negative age
					// and is STALE as well.
					if (maxAgeInMilliSecs > 0L && (age < 0L || age > maxAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The contents are read only after the age check passes, so a stale file
						// is never parsed.
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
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
	 * Reads the persisted status, so any component can query it without binding; UNKNOWN if never
	 * set, and valueOf throws IllegalArgumentException on an unrecognised stored name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Like the two checks below, this uses the persisted value, which outlives the service, so a
	 * status left at LOADING still counts as loading.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylistFile(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the load loader, so onDestroy checks this saving loader, and the SAVING status
		// keeps it from being cancelled.
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
			return;

		} catch (final IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends whatever the status field holds, so callers set the status first; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app671081.Audio197496.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
