package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Status
 * is mirrored into shared preferences so other components can read it through the static getters.
 */
public class Audio197513_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and stays readable
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio197513_PlaylistManager() {
		super("Audio197513_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist from an external file.
	 * 
	 * @param filename
	 *            Name of the playlist file.
	 * @param maxAgeMillis
	 *            Maximum age of the file since the time it was last modified.
	 * @return the loaded playlist, {@code null} if none.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist out = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On these paths the method returns null. A failed load sets ERROR_LOADING; a
				// cancelled one leaves the status as it was.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// cancelled or already done, nothing to read
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age
					// (modified in the future) counts as stale. Example: with a limit of 86400000
					// and a file modified 25 hours ago, age is 90000000, which is over the limit,
					// so the result is STALE and null.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						out = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return out;
	}

	/**
	 * Get this playlist manager's last status.
	 * 
	 * @param context
	 *            the caller context.
	 * @return The playlist manager's last status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		// This preference name and the "STATUS" key must match setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev627090.app671081.Audio197513.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			out = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return out;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param newValue
	 *            the new playlist
	 */
	static void setCurrentPlaylist(Playlist newValue) {
		currentPlaylist = newValue;
	}

	/**
	 * Save a playlist to an external file,
	 * @param playlist the playlist to save
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast
						.setAction("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcast);
				// Returning here skips the error status and broadcast below. An IOException falls
				// through to them.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status of this playlist manager and communicates to other
	 * components via shared preferences.
	 * 
	 * @param status
	 *            the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app671081.Audio197513.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast with the current error.
	 * 
	 * @param filename
	 *            the filename of the playlist causing problems. May be
	 *            {@code null}.
	 * @param playlistId
	 *            the id of the playlist causing problems. May be {@code null}.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is the last value passed to setStatus, so callers set the status before
		// calling this.
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null)
			broadcast
					.putExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			broadcast
					.putExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Inspect the current status for signs of expanding activity.
	 * 
	 * @param context
	 *            the caller context.
	 * @return {@code true} if this playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Inspect the current status for signs of loading/expanding activity.
	 * 
	 * @param context
	 *            the caller context.
	 * @return {@code true} if this playlist manager is either loading or
	 *         expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Inspect the current status for signs of saving/expanding activity.
	 * 
	 * @param context
	 *            the caller context.
	 * @return {@code true} if this playlist manager is either saving or
	 *         expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader state is left unchanged while a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(
										"com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS",
										status.name());
						broadcast
								.putExtra(
										"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcast);
					}
				}
			} else
			if ("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so this run works on one playlist even if the
				// field changes meanwhile.
				Playlist original = currentPlaylist;
				String originalId = null;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					originalId = original.id;
					// Callers must supply all four ids. The default 0 is never a valid resource
					// id, so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not "", so doSave can be true. savePlaylist then
					// reports ERROR_SAVING.
					boolean doSave = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									original.id, original.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// These values are copied from the original so the expanded
								// playlist keeps its creator, annotation, info and image.
								playlistExpander.annotation = original.annotation;
								playlistExpander.info = original.info;
								playlistExpander.creator = original.creator;
								playlistExpander.image = original.image;
								playlist = playlistExpander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // the static field
							broadcast
									.putExtra(
											"com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (doSave)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			} else
			if ("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				Playlist original = currentPlaylist;
				String filename = intent
						.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				savePlaylist(original, filename);
			} else
			if ("com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see it after the current work ends.
		if ((intent != null) && "com.mivorio.dev627090.app671081.Audio197513.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
