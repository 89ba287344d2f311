/*
 * Runs playlist work on an IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is also caught in onStartCommand on the main
 * thread so it can flag the loader and expander already running. A loaded or expanded playlist
 * goes into a static field, and EXPAND and SAVE both act on whatever that field holds, so it must
 * be set, for instance by a LOAD, before they run. Each phase is recorded through setStatus in
 * private shared preferences, so readStatus and its helpers can report progress to other
 * components. Results are sent as broadcasts carrying the filename, the playlist id or the status
 * name.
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

/* PlaylistManager
 * 
 * Loads, expands and saves playlist files
 * 
 * @see Playlist
 * @see Playlist.PlaylistExpander
 * 
 */
public class Audio197518_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file that holds the last status under the STATUS key, shared
	 * by setStatus and readStatus.
	 */
	private static final String STATUS_PREF = 
			"com.mivorio.dev627090.app671081.Audio197518.PlaylistManager"; 
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel the objects the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this flag stays true for the rest of this instance, so later LOAD or EXPAND
	 * intents in its queue also report cancellation.
	 */
	private volatile boolean cancelled;
	
	
	public Audio197518_PlaylistManager() {
		super("Audio197518_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called by Android each time the service is started by startService()
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// CANCEL must be handled here because onHandleIntent runs intents in sequence, so
				// a CANCEL queued behind a long load would only arrive after that load ended.
				if (action.equals("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.CANCEL")) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// Stopping leads to onDestroy, which cancels again anything still pending or
					// running.
					stopSelf();
				}
			}
		}
		// The superclass queues every intent to the worker thread, CANCEL included; onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Force the loader to stop if running
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			// The SAVING test leaves the loader alone during a save, because savePlaylistFile
			// reuses this same field for the saving loader.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					// Find out which filename to load and load it
					final String filename = intent.getStringExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// Defaults to 86400000 ms, which is 24 hours; a value of zero or less turns
					// off the age check in loadPlaylistFile.
					final long maxAgeInMilliseconds = intent.getLongExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
					if (filename != null && !"".equals(filename)) {
						final Playlist loadedPlaylist = loadPlaylistFile(filename, 
								maxAgeInMilliseconds);
						// Cancellation wins over the result: even if a playlist came back, a
						// cancel seen here reports CANCELLED_LOADING and the playlist is dropped.
						if (cancelled || (loader != null && loader.isCancelled()) || 
								(expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Notify loading was successful
								final Intent msg = new Intent();
								msg.setAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_LOADED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// Status stays FRESH, as set by loadPlaylistFile.
								Audio197518_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(msg);
							}
						} else {
							// Load didn't complete
							final Intent msg = new Intent();
							// The status extra tells the receiver why, such as STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylistFile.
							msg.setAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", 
									status.name());
							msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expand the playlist
					final Playlist playlistToExpand = 
							Audio197518_PlaylistManager.getCurrentPlaylist();
					if (playlistToExpand != null) {
						final String playlistIdToExpand = playlistToExpand.id;
						// All four ids must name string-array resources of parallel entries for
						// expand; a missing extra gives 0.
						final int filesArrayId = intent.getIntExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0); 
						final int titlesArrayId = intent.getIntExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0); 
						final int descriptionsArrayId = intent.getIntExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
						final int typesArrayId = intent.getIntExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filenameToSaveAs = intent.getStringExtra(
								"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
						// A missing filename is null, and !"".equals(null) is true, so with the
						// flag set saving is still tried and savePlaylistFile reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding =
								!"".equals(filenameToSaveAs) &&
								intent.getBooleanExtra(
										"com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist expandedPlaylist = null;
						// Checked before any work, so a cancel that arrived earlier skips the
						// expansion entirely.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistToExpand.id);
							return;
						} else if (playlistToExpand != null) {
							final Resources res = this.getResources();
							if (res != null) {
								// Stored in the field before expanding, so a CANCEL or onDestroy
								// on the main thread can stop it partway.
								expander = 
									new Playlist.PlaylistExpander(
											playlistToExpand.id, 
											playlistToExpand.title);
								if (expander != null) {
									// Expand the playlist
									final String[] files = res.getStringArray(
											filesArrayId);
									final String[] titles = res.getStringArray(
											titlesArrayId);
									final String[] descriptions = res.
											getStringArray(
													descriptionsArrayId);
									final String[] types = 
											res.getStringArray(typesArrayId);
									// Put general playlist information into the 
									// expander
									expander.annotation = playlistToExpand.annotation;
									expander.creator = playlistToExpand.creator;
									expander.info = playlistToExpand.info;
									expander.image = playlistToExpand.image;
									expandedPlaylist = expander.expand(
											files, titles, 
											descriptions, types).build();
								}
							}
						}
						// Checked after expand returns, because a cancel during expansion may
						// still leave a built playlist that must not be published.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistIdToExpand);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Notify expanding was successful
								final Intent msg = new Intent();
								msg.setAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later SAVE, or the save
								// just below, writes the expanded version.
								Audio197518_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", 
										expandedPlaylist.id);
								sendBroadcast(msg);
							}
							// Status then moves from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								// Save the expanded playlist
								savePlaylistFile(expandedPlaylist, filenameToSaveAs);
							}
						} else { 
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdToExpand);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.SAVE".equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Save the current playlist
					final String filenameToSaveAs = intent.getStringExtra(
							"com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// A null current playlist or a missing filename ends in ERROR_SAVING and an
					// error broadcast.
					savePlaylistFile(
							Audio197518_PlaylistManager.getCurrentPlaylist(), 
							filenameToSaveAs);
				} else if ("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.action.CANCEL".equals(action)) {
					// Cancel is handled in onStartCommand
				}
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists its name; commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus statusToSet) {
		this.status = statusToSet;
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREF,
	            Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, statusToSet.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, 
			final String playlistId) {
		final Intent msg = new Intent();
		msg.setAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(msg);
	}
	
	private Playlist loadPlaylistFile(final String filename, 
			final long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		// Kept in the field so cancellation from the main thread can reach it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				// Load the playlist file
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the loader's timestamp to the start of this load; with
					// timestamp 1000 and start 86401001, elapsed is 86400001, one past the default
					// maximum, so the result is STALE. A negative age, with the timestamp in the
					// future, is also treated as stale.
					final long elapsedTime = startTime - loader.timestamp;
					// Don't use the playlist if it's too old
					if (maxAgeInMilliseconds > 0 && 
							(elapsedTime < 0 || elapsedTime > 
							maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the loaded data
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfException) {
				// Caught before IOException because FileNotFoundException is a subclass and would
				// otherwise never reach its own handler.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylistFile(final Playlist playlist, 
			final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Notify saving was successful
					setStatus(PlaylistStatus.SAVED);
					final Intent msg = new Intent();
					msg.setAction("com.mivorio.dev627090.app671081.Audio197518.PlaylistManager.broadcast.PLAYLIST_SAVED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(msg);
					// Returning here skips the shared error path at the end of the method.
					return;
				} catch (final IOException ioException) {
					ioException.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached when an argument is missing or empty, or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREF, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the persisted status, so the answer holds even when no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tells callers whether a save or expansion was last recorded as in progress, both of which
	 * may change the stored playlist file.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True only while the last recorded status is EXPANDING; a crash during expansion would leave
	 * that value in preferences.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
}
