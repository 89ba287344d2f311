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
 * This service handles loading, saving, and expanding playlist files in a
 * separate thread. Start the service with a specific Intent, then invoke
 * {@link #isLoadingOrExpanding(ContextWrapper)} or
 * {@link #isSavingOrExpanding(ContextWrapper)} to see if there is an operation
 * in progress. The current status, kept in the shared preferences, can be
 * found using {@link #readStatus(ContextWrapper)}.
 */
public class Audio197492_PlaylistManager extends IntentService {
	/**
	 * Loads the playlist file named by {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.action.LOAD";//$NON-NLS-1$
	
	/**
	 * Expands the loaded playlist using string arrays
	 * defined in the APK resources.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.action.EXPAND";//$NON-NLS-1$
	
	/**
	 * Saves the loaded playlist to the file named by {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.action.SAVE";//$NON-NLS-1$
	
	/**
	 * Cancels the loading of a playlist file or expansion of a playlist.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.action.CANCEL";//$NON-NLS-1$
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.broadcast.PLAYLIST_SAVED";//$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";//$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.broadcast.PLAYLIST_LOADED";//$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";//$NON-NLS-1$
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197492.PlaylistManager.broadcast.ERROR";//$NON-NLS-1$
	
	/**
	 * The name of the playlist file as a String.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";//$NON-NLS-1$
	
	/**
	 * The name of the service status at the time of the broadcast.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";//$NON-NLS-1$
	
	/**
	 * The ID of a loaded or expanded playlist as a String.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";//$NON-NLS-1$
	
	/**
	 * The resource ID of the string array
	 * naming the files in the pattern.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";//$NON-NLS-1$
	
	/**
	 * The resource ID of the string array
	 * naming the tracks in the pattern.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";//$NON-NLS-1$
	
	/**
	 * The resource ID of the string array
	 * containing descriptions of tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";//$NON-NLS-1$
	
	/**
	 * The resource ID of the string array
	 * containing types of tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";//$NON-NLS-1$
	
	/**
	 * A boolean indicating if the expanded playlist
	 * should be saved. Requires an extra containing the filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";//$NON-NLS-1$
	
	/**
	 * The maximum time in milliseconds for a stored
	 * playlist to remain fresh. Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";//$NON-NLS-1$
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a destroyed service and can be read through
	 * getLoadedPlaylist without an instance. It is replaced only by a load or expansion that
	 * finishes without cancellation.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status. setStatus also writes it to the shared preferences that
	 * readStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The last playlist successfully loaded or expanded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// Loads a playlist synchronously; returns null if it is missing, stale or unreadable.
	private Playlist loadPlaylist(String filename, long freshnessDuration) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward its age.
				long current = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (storage.isCancelled() || storage.hasFailed()) {
					playlist = null;
					
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age of the stored file. For example, a file modified 90,000,000 ms ago
					// against the default 86,400,000 ms (one day) is stale.
					long fileAge = current - storage.timestamp;
					
					// A freshnessDuration of zero or less turns off the age check. A negative age
					// (modified in the future) counts as stale. A stale file returns null with
					// status STALE.
					if ((freshnessDuration > 0) && ((fileAge < 0) || (fileAge > freshnessDuration))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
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
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match setStatus.
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197492.PlaylistManager", Context.MODE_PRIVATE);/*$NON-NLS-1$*/
		
		if ((pref != null) && pref.contains("STATUS")) {/*$NON-NLS-1$*/
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));/*$NON-NLS-1$*/
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Saves a playlist synchronously.
	// Sets the status to SAVING, and then to SAVED or ERROR_SAVING.
	// Broadcasts an error or PLAYLIST_SAVED intent.
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {/*$NON-NLS-1$*/
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			
			if (storage != null) {
				try {
					storage.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Updates the task status and stores it in the shared preferences.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197492.PlaylistManager", Context.MODE_PRIVATE);/*$NON-NLS-1$*/
		
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());/*$NON-NLS-1$*/
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an IntentService error.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the in-memory status, so callers set the status before calling this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns if the playlist expander is currently building
	 * a playlist according to the saved service status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns if playlist loading or expanding is in process
	 * according to the saved service status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns if playlist saving or expanding is in process
	 * according to the saved service status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio197492_PlaylistManager() {
		super("Audio197492_PlaylistManager");/*$NON-NLS-1$*/
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only a pending or running load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86,400,000 ms, which is 24 hours.
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, age);
					
					// Cancellation is checked after the load returns. A cancel during loading
					// gives CANCELLED_LOADING and leaves loadedPlaylist unchanged, even if a
					// playlist was read.
					if (!cancelled
						&& ((storage == null) || !storage.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = loadedPlaylist;
				
				if (current != null) {
					Playlist playlist = null;
					// Kept so that error broadcasts after expansion still name the original
					// playlist.
					String playlistId = current.id;
					
					// All four IDs are required. 0 is never a valid resource ID, so getStringArray
					// throws Resources.NotFoundException for a missing extra.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, saving is still
					// attempted, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					boolean cancelledBeforeExpanding = cancelled;
					
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								
								// These fields are copied from the loaded playlist so the expanded
								// playlist keeps its metadata.
								expander.creator = current.creator;
								expander.annotation = current.annotation;
								expander.info = current.info;
								expander.image = current.image;
								
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancellation is tested first, so a cancel wins even when a playlist was
					// built.
					if (cancelledBeforeExpanding) {
						// The cancellation has already been reported above.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Saving happens after the EXPANDED broadcast. The status then moves from
						// EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
						if (save) {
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
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing was loaded, loadedPlaylist is null and this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	// Cancels the IntentService even if it has already started.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets a cancel
		// reach work already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flag checked before and after playlist loading or expanding.
			cancelled = true;
			
			// Ask the loader and the expander to stop.
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf() without a start ID stops the service even with intents still queued, and
			// those intents are then not handled.
			stopSelf();
		}
		
		// The superclass queues every intent, CANCEL included. onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
