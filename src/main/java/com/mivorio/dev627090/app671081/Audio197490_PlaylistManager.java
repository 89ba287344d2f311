/*
 * Background service that runs LOAD, EXPAND and SAVE playlist requests one at a time on a worker
 * thread and reports each outcome as a broadcast. CANCEL is caught earlier, in onStartCommand on
 * the main thread, so it can flag the running loader or expander while the worker is busy. The
 * static cachedPlaylist carries a playlist between requests: LOAD stores the loaded header, EXPAND
 * reads it and replaces it with the expanded playlist, and SAVE writes out whatever is cached.
 * Every status change is kept in a field and in shared preferences, so the static getStatus and
 * isX helpers can read it without a service instance.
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
 * Service that loads, expands and saves playlists. It extends the
 * {@link IntentService} class so that requests are queued up for
 * processing and executed serially on a background thread.
 */
public class Audio197490_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by all requests and service instances; LOAD and EXPAND write it, EXPAND and SAVE read
	 * it, and setCachedPlaylist seeds it from outside.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Mirrored into preferences by setStatus; the broadcasts read this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread when CANCEL arrives; the worker checks it after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Default constructor.
	 */
	public Audio197490_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio197490_PlaylistManager");
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Reads the header first and reads the body only if the header is fresh; every other outcome
	 * returns null and leaves the reason in status. With the default 86,400,000 ms limit, a file
	 * saved 2 hours ago (age 7,200,000) is read as FRESH, while one saved 30 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled header read leaves the status at LOADING; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A non-positive maximum age means the playlist never goes stale.
				long exactAge = startTime - loader.timestamp;
				// A timestamp later than startTime gives a negative age, which is treated as
				// STALE.
				if (maxAgeMillis <= 0
						|| (exactAge >= 0 && exactAge <= maxAgeMillis)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, so the NOT_LOADED broadcast can tell it
				// apart from a read error.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper application) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one setStatus writes to.
		SharedPreferences prefs = application.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
							prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Seeds the static cache from which this Manager retrieves the playlist
	 * needed for expansion.
	 * 
	 * @param aPlaylist the playlist to save for local use
	 */
	static void setCachedPlaylist(Playlist aPlaylist) {
		// Lets a caller provide the playlist for a later EXPAND or SAVE without running LOAD.
		cachedPlaylist = aPlaylist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and goes straight to the error
		// tail.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(Audio197490_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(Audio197490_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(playlistIntent);
					
					// Returning here keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached on invalid arguments or when the save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not flagged, so a save in progress is not cut off by
		// destruction.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no extra, the 24-hour default applies.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The user may have cancelled the loading meanwhile.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null result covers stale, not-found and error cases; NOT_LOADED
						// carries the status name so receivers can tell them apart.
						if (playlist != null) {
							if (playlist != null) {
								// Notify the activity/service that the playlist may be expanded if desired. 
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                // Caching here is what lets a following EXPAND request find the
				                // playlist.
				                cachedPlaylist = playlist;	// cache it up
				                playlistIntent.putExtra(EXTRA_FILENAME, filename);
				                sendBroadcast(playlistIntent);
							}
						}
						else {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistIntent.putExtra(EXTRA_STATUS, status.name());
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
						}
					}
					else {
						// A cancel wins even if the load itself succeeded, and the loaded playlist
						// is not cached.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else 
			if (ACTION_EXPAND.equals(action)) {
				// EXPANDING also makes isLoading and isSaving report true, since an expansion may
				// end in a save.
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so reassignments of the static cache during this request do not
				// affect it.
				Playlist masterCopy = cachedPlaylist;
				if (masterCopy != null) {	// it would be null if the load/default failed
					Resources resources = null;
					String newPlaylistId = masterCopy.id;

					// retrieve the parameters for the expansion from the Intent Extra information. 
					int filePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// An absent id extra reads as 0; each id is passed to getStringArray, which
					// throws Resources.NotFoundException for an id that does not exist, and
					// nothing here catches it.
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty.
					boolean save = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
	        		Playlist expandedPlaylist = null;
					// A cancel received before expansion begins is reported with the master
					// playlist's id, and nothing is built.
					if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, masterCopy.id);
	    				return;
					} 
					else if (masterCopy != null && (resources = getResources()) != null) {
						// The expander starts from the master's id and title; the other header
						// fields are copied over just below.
						expander = new Playlist.PlaylistExpander(masterCopy.id, masterCopy.title);
						if (expander != null) {
							String[] filePaths = resources.getStringArray(filePathsResId);
							String[] trackTitles = resources.getStringArray(trackTitlesResId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.creator = masterCopy.creator;
							expander.annotation = masterCopy.annotation;
							expander.info = masterCopy.info;
							expander.image = masterCopy.image;
							// The four arrays come from resources chosen by the caller and are
							// expanded together into the track list before build creates the
							// playlist.
							expandedPlaylist = expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
						}
					}

					// A cancel during expansion is checked first, so any playlist it produced is
					// discarded.
					if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, newPlaylistId);
					}
					else 
	        		if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
						// Notify the activity/service that the playlist is all expanded and ready to go. 
	        			if (expandedPlaylist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The expanded playlist replaces the loaded one, so a later SAVE
			                // writes the expanded version.
			                cachedPlaylist = expandedPlaylist;	// cache it up
			                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                sendBroadcast(playlistIntent);
	        			}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
	    				// Reached when no playlist was built, for example when getResources
	    				// returned null.
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, newPlaylistId);
					}
				}
				else {
					// No cached playlist, meaning neither LOAD nor setCachedPlaylist provided one.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently cached, whether that is the loaded or the expanded
				// playlist.
				savePlaylist(cachedPlaylist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action)) {
				// do nothing. This case is handled by onStartCommand(). 
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a static getStatus call made right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197490.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must be called before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	// if known return the reference
		}
		sendBroadcast(playlistIntent);
	}


	/**
	 * Reads the stored status rather than the field, so it works with any context and no service
	 * reference.
	 */
	static boolean isExpanding(ContextWrapper application) {
		return getStatus(application) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper application) {
		PlaylistStatus status = getStatus(application);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper application) {
		PlaylistStatus status = getStatus(application);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;	// 24 hours
	
	/**
	 * Handled in onStartCommand, not in the worker queue.
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.CANCEL";
	public final static String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.action.SAVE";

	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers know which file failed and why.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197490.PlaylistManager.broadcast.ERROR";
	// Arguments to requests and broadcasts. 
	public final static String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	/**
	 * Each of the four RES_ID extras is an int resource id for a string array used in expansion.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean; ignored when EXTRA_FILENAME is empty.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	/**
	 * Long; zero or a negative value turns off the staleness check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
