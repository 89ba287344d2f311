/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through broadcasts. A load reads a file through a PlaylistLoader, rejects it if it is too old,
 * and stores the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus string-array resources, and can then save it. A save writes
 * currentPlaylist, so expand and save depend on an earlier load or setCurrentPlaylist call. Each
 * step is stored in shared preferences through setStatus, so the static helpers can query progress
 * from other components, and cancel requests act on the main thread through volatile fields.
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

public class Audio197510_PlaylistManager extends IntentService {
	
	/**
	 * The most recent loader; each load and each save replaces it. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and nothing clears it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus and is sent as the STATUS extra in not-loaded and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
			"com.mivorio.dev627090.app671081.Audio197510.PlaylistManager.action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
			"com.mivorio.dev627090.app671081.Audio197510.PlaylistManager.broadcast.";
		
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
			"com.mivorio.dev627090.app671081.PlaylistManager.extra.";
	
	private static final String PLAYLIST_MANAGER_STATUS_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	
	public static final String PLAYLIST_MANAGER_FILENAME_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	
	public static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_MANAGER_LOAD_ACTION =         PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String PLAYLIST_MANAGER_EXPAND_ACTION =       PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String PLAYLIST_MANAGER_SAVE_ACTION =         PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	private static final String PLAYLIST_MANAGER_CANCEL_ACTION =       PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
	private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED =     PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED =   PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_SAVED =      PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ERROR =                PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives service instances; a successful load or expand sets it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private static final String PREFS_NAME = "com.mivorio.dev627090.app671081.Audio197510.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Reads the persisted status rather than the field, so callers need no running service. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public Audio197510_PlaylistManager() {
		super("Audio197510_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before queuing, so they can stop work already running in onHandleIntent
		if (intent != null) {
			if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent still passes to super, so it is queued too and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is writing the file, so it is left alone; otherwise a pending
		// or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				// Defaults to 86,400,000 ms, one day, when the extra is absent.
				long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result counts only if no cancel request arrived and neither the loader
					// nor the expander reports cancellation. The expander may be left over from an
					// earlier expand request.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent doneIntent = new Intent();
								doneIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before broadcasting so receivers can read
								// it at once.
								currentPlaylist = playlist;
								doneIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
								sendBroadcast(doneIntent);
							}
						} else {
							// A null playlist without cancellation carries the status loadPlaylist
							// set, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent doneIntent = new Intent();
							doneIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doneIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
							doneIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
							sendBroadcast(doneIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Takes a local copy of the static field so the whole expand works on one
				// playlist.
				Playlist source = currentPlaylist;
				String playlistId = null;
				if (source != null) {
					playlistId = source.id;
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that a cancel request arriving mid-expand
								// can reach this expander.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypeStrings = res.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander currentExpander = expander;
									// The expanded playlist keeps the source's annotation, image,
									// creator and info.
									currentExpander.annotation = source.annotation;
									currentExpander.image = source.image;
									currentExpander.creator = source.creator;
									currentExpander.info = source.info;
									playlist = currentExpander.expand(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}

					// Cancellation is checked after expand returns and takes precedence over a
					// playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							doneIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
							sendBroadcast(doneIntent);
						}
						// Saving happens after the expanded broadcast, so status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor an id is known.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at the time this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
				
			} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled. A cancelled load sets no
	 * status here, and the caller then records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading is not counted toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit, so the playlist is marked STALE and never read. A
					// future timestamp gives a negative age and is stale too, and a maxAge of zero
					// or less turns the check off.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A successful save broadcasts SAVED with the filename and returns early. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which makes onDestroy treat it as the active save while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent doneIntent = new Intent();
				doneIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
				sendBroadcast(doneIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then commit writes the status synchronously, so the static queries
	 * see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, theStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast always carries the current status, and adds the filename or playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads the persisted status, which can still hold a value from
	 * an earlier run of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
