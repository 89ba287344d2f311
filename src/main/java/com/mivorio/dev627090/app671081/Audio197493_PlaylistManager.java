/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Status is kept in a volatile field and copied into
 * private SharedPreferences, so other components can read it through the static getStatus helpers
 * without binding. A loaded or expanded playlist is held in a static field that later EXPAND and
 * SAVE requests use as input, so EXPAND needs a prior successful LOAD or setCurrentPlaylist.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks between steps.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197493_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager.broadcast.ERROR";
	
	public static final String PREFERENCES_FILENAME = "com.mivorio.dev627090.app671081.Audio197493.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Shared by every instance and caller. It starts as null and is replaced only by a successful
	 * load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so after one cancel, every later request this instance handles sees it as
	 * true.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, either one used for a load or one wrapping a playlist for a
	 * save, so cancel and onDestroy act on that one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio197493_PlaylistManager() {
		super("Audio197493_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status is left as the caller set it; a silent failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when the request started. Example: with a max age of
					// 86400000, a timestamp 172800000 ms old gives STALE and null. A future
					// timestamp gives a negative age, which is also STALE unless the max age is
					// non-positive.
					long age_millisecs = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAge_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= maxAge_millisecs)) {
						// read is only called for a file that passed the age check.
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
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
	 * Reads the value persisted by setStatus and returns UNKNOWN when nothing is stored yet.
	 * valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and ends in
		// ERROR_SAVING with an error broadcast.
		boolean badFilename = (playlist == null || filename == null || "".equals(filename));
		if (!badFilename) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the shared loader field, so a cancel arriving during the save acts on this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
					
					// Returning here skips the ERROR_SAVING tail below, which is also reached when
					// save throws an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first and then committed synchronously, so a getStatus call made after this
	 * returns sees the new value. The broadcasts read the field, so status must be set before
	 * them.
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		
		SharedPreferences preferences = getSharedPreferences(Audio197493_PlaylistManager.PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(Audio197493_PlaylistManager.PREFERENCE_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread. onHandleIntent
		// takes queued intents one at a time, so it would see a cancel only after the running
		// request finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The intent is still passed to the IntentService queue, where no branch of onHandleIntent
		// matches ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left as it is. Otherwise a pending or running
		// loader or expander is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so even an empty filename passes through
				// LOADING before it becomes ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);	// default is 1 day

				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge_millisecs);
					// Cancellation is checked before the result. A cancel that arrives after a
					// successful read still reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// EXTRA_STATUS carries whatever loadPlaylist set, for example STALE for an
						// old file or NOT_FOUND for a missing one.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio197493_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four resource ids must be passed. A missing extra yields 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as non-empty here. With SAVE_AFTER_EXPANDING true the
					// save still runs, and savePlaylist turns it into ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playlist-level fields are copied onto the expander so the built
								// playlist keeps them alongside the expanded tracks.
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after expand because a cancel can arrive while it runs. The
					// status guard stops a second error broadcast when the early cancel branch
					// already sent one.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded one.
							Audio197493_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast and moves status on from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no playlist to expand, the error broadcast carries neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist as it stands. If none was loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

}
