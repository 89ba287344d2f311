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
 * PlaylistManager manages the loading, expanding and saving of playlists.
 * <p>Use for the following:
 * <ul>
 * <li>{@link #ACTION_LOAD} - Loads a playlist</li>
 * <li>{@link #ACTION_SAVE} - Saves a playlist</li>
 * <li>{@link #ACTION_EXPAND} - Expands the playlist</li>
 * <li>{@link #ACTION_CANCEL} - Cancels any load, save and/or expand operations in progress</li>
 * </ul>
 * The status values are stored in preferences 
 *	 (as string values) so it is possible for an activity to figure out the 
 *	 status on demand. 
 * Only a single playlist is managed at any time - hence the use of 
 * a static currentPlaylist instance.
 * </p><p>
 * See {@link PlaylistStatus} about the various status values.
 * </p>
 * <p>
 * When a playlist is loaded, saved or expanded, a broadcast is sent to indicate this.
 * The playlist itself is stored in the static data so an 
 * activity can access the playlist if it needs to.
 * </p>
 */
public class Audio197509_PlaylistManager extends IntentService {
	/**
	 * Action used to cancel any operation in progress.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.CANCEL";
	/**
	 * Action used to load a locally stored playlist.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.LOAD";
	/**
	 * Action used to save a locally stored playlist.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.SAVE";
	/**
	 * Action used to expand a playlist
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast to indicate a playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast to indicate a playlist has not been loaded.
	 * This is sent when loading returned no playlist.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast the playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast that some action resulted in an error.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197509.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra used to indicate whether we should save the playlist after 
	 * expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra used to specify the filename. 
	 * This is used in {@link #ACTION_LOAD} to indicate the filename of the 
	 * playlist to load.
	 * This is appended to the broadcasts {@link #BROADCAST_PLAYLIST_LOADED} 
	 * and {@link #BROADCAST_PLAYLIST_SAVED} so the details of the 
	 * playlist can be used within the target activity. 
	 * This is used in {@link #BROADCAST_ERROR} so the target activity can 
	 * identify the playlist that failed.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	/**
	 * Extra used to specify the res id of the string array for the files for the playlist.
	 * Used in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra used to specify the res id of the string array for the titles for the playlist.
	 * Used in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra used to specify the res id of the string array for the descriptions for the playlist.
	 * Used in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra used to specify the res id of the string array for the track types for the playlist.
	 * Used in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra used to return the current status in the error and 
	 * not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	/**
	 * Extra used to specify the max age of the playlist in milliseconds.
	 * Used to get a fresh playlist. Set to zero if you do not want to check for 
	 * the age of the playlist.
	 * Used in {@link #ACTION_LOAD}.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra used to indicate the id of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status of the last playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * The default playlist age to check for in milliseconds. 
	 * The default is 1 day.
	 */
	private static final long DEFAULT_PLAYLIST_AGE = 86400000;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Returns the already loaded playlist, or null if no playlist has been loaded.
	 * @return The last loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared with activities and outlives this service instance
		// while the process lives.
		return currentPlaylist;
	}
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Create a new Playlist Manager.
	 */
	public Audio197509_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio197509_PlaylistManager");
	}
	/**
	 * Loads the playlist. 
	 * This is designed to be run from within a thread.
	 * @param filename The filename to load the playlist from.
	 * @param maxAge The maximum age the playlist can be in milliseconds.
	 * @return A {@link Playlist} or null if the playlist was not 
	 *	 loaded or is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader for each load, so a cancel reaches the load that is running now.
		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long fetchTime = System.currentTimeMillis();
				// Try loading up the already saved file.
				playlistStore.load(this, filename);
				// A cancelled load sets no status here; the caller's status stays as it was and
				// null is returned. A failed load sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Check if the playlist is fresh.
					long age = fetchTime - playlistStore.timestamp;
					// maxAge <= 0 turns the age check off. A negative age, from a timestamp later
					// than now, counts as stale. With maxAge 86400000, a file saved 2 hours ago
					// has age 7200000 and is fresh; one saved 25 hours ago has age 90000000 and is
					// stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale playlist is not returned, so the caller sends the not-loaded
						// broadcast with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Problem loading the file.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns the last status stored in shared preferences, 
	 * so it can be retrieved from within any activity.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextStateWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match setStatus.
		SharedPreferences prefs = contextStateWrapper.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Renaming a constant breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Sets the current playlist.
	 * @param newPlaylist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	/**
	 * Saves the given playlist using the given filename.
	 * @param playlist The playlist to be saved.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes to the ERROR_SAVING path below.
		if (null != playlist
			&& null != filename
			&& !"".equals(filename)
			) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null == playlistStore) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that read the status see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved.
				Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(doneIntent);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// One thing or another failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// No playlist id is sent, and the filename may be null here.
		broadcastError(filename, null);
	}
	/**
	 * Stores the status and writes it to shared preferences 
	 * (as a string) so any activity can read the current status.
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the EXTRA_STATUS of broadcasts; the preference is for other components.
		status = newStatus;
		// Save status to the shared preferences using STATUS as the key.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197509.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				// commit blocks until the write is done. setStatus is only called from
				// onHandleIntent, on the worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcasts {@link #BROADCAST_ERROR}.
	 * @param filename The filename to send in the EXTRA_FILENAME. 
	 * Set to null to not send a filename.
	 * @param playlistId The playlist id. 
	 * Set to null to not send a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends this instance's status field, not the stored preference.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcast the error.
		sendBroadcast(errorIntent);
	}
	/**
	 * Returns true if the playlist manager is currently expanding a playlist.
	 * @return True if the stored status is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextStateWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextStateWrapper);
	}
	/**
	 * Returns true if the playlist manager is currently loading or 
	 * expanding a playlist.
	 * @return True if the manager is currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextStateWrapper) {
		PlaylistStatus status = getStatus(contextStateWrapper); 
		// Expanding also counts as loading, because an expansion replaces the current playlist.
		return PlaylistStatus.LOADING == status
			|| PlaylistStatus.EXPANDING == status;
	}
	/**
	 * Returns true if the playlist manager is currently saving or 
	 * expanding a playlist.
	 * @return true if the manager is currently saving or expanding.
	 */
	static boolean isSaving(ContextWrapper contextStateWrapper) {
		PlaylistStatus status = getStatus(contextStateWrapper); 
		// Expanding also counts as saving, because an expansion may end with a save.
		return PlaylistStatus.SAVING == status
			|| PlaylistStatus.EXPANDING == status;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// Cancel a running load unless we are saving; 
		// always cancel a running expansion.
		if (status != PlaylistStatus.SAVING
			&& null != playlistStore
			&& (playlistStore.isPending()
			|| playlistStore.isRunning())
		) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander
			&& (playlistExpander.isPending()
			|| playlistExpander.isRunning())
		) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent  intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename still
				// moves the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename. Filename must have some text.
				final String filename 
				= intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; zero or less turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE);
				if (null != filename
					&& !"".equals(filename)
					) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist came back.
					if (cancelled || ((null != playlistStore) && playlistStore.isCancelled())
						|| ((null != playlistExpander) && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// Broadcast that the playlist has been loaded.
						if (null != playlist) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(doneIntent);
						}
					} else {
						Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(doneIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first. Without one, ERROR_EXPANDING is broadcast with no id.
				final Playlist toExpand = getCurrentPlaylist();
				if (null != toExpand) {
					// The id is captured before the expanded playlist replaces the current one.
					String playlistId = toExpand.id;
					// Resource ids default to 0 when the extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename
					= intent.getStringExtra(EXTRA_FILENAME);
					// Should we save the playlist after expanding it?
					boolean saveAfterExpanding = false;
					// A save is only requested for a non-empty filename. savePlaylist still
					// rejects a null one.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// This flag is set by onStartCommand on the main thread, so a cancel that came
					// before this intent was handled is seen here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						if (null != toExpand) {
							Resources resources = getResources();
							if (null != resources) {
								// A new expander for each run, so a cancel reaches this expansion.
								playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
								if (null != playlistExpander) {
									String[] fileList = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] summaries = resources.getStringArray(descriptionsResId);
									// The arrays are passed in this order: files, titles,
									// descriptions, track types.
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Creator, annotation, info and image carry over from the
									// current playlist to the expanded one.
									playlistExpander.creator = toExpand.creator;
									playlistExpander.annotation = toExpand.annotation;
									playlistExpander.info = toExpand.info;
									playlistExpander.image = toExpand.image;
									playlist = playlistExpander.expand(fileList, titles, summaries, trackTypes)
										.build();
								}
							}
						}
					}
					if ((null != playlistExpander) && playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						// Broadcast that the playlist has been expanded.
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							setCurrentPlaylist(playlist);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(doneIntent);
						}
						if (saveAfterExpanding) {
							// The save sends its own saved or error broadcast after the expanded
							// one.
							savePlaylist(playlist, filename);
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
				// SAVING is stored even when savePlaylist then rejects its input and stores
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports a missing playlist or filename as an error.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(Intent  intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives. The cancel
				// takes effect now, not after the intents queued before it.
				cancelled = true;
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping ends the service, and IntentService then drops intents still queued
				// behind the current one.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
