/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus in the volatile
 * field and also in private SharedPreferences under "STATUS", so the static helpers can read
 * progress from other components through getStatus. A successful load stores its playlist in the
 * static currentPlaylist. EXPAND takes that playlist as input and replaces it with the expanded
 * result, and SAVE writes it out, so both need a prior load or setCurrentPlaylist. Cancellation
 * arrives through onStartCommand, which flags the active loader and expander before the intent is
 * queued.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio197519_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast below also adds CATEGORY_DEFAULT, so receivers must match that category as
	 * well as the action.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197519.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here clears it. Once true, every later
	 * LOAD in this service instance reports CANCELLED_LOADING, and every later EXPAND with a
	 * current playlist reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so the playlist outlives this service instance and can be shared with other
	 * components through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	public Audio197519_PlaylistManager() {
		super("Audio197519_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The current time is taken before load, so time spent loading does not count
	    		// toward the age.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
				// If the loader is cancelled, no status is set here and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the default limit of 86,400,000 ms and a timestamp 25 hours old, age is
					// 90,000,000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age, which is also STALE. A
					// maxAgeMillis of 0 or less turns the age check off.
					long age = now - loader.timestamp;
		    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    		else {
		    			playlist = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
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
    	
    	return playlist;
    }
    
	/**
	 * Reads the same preferences file that setStatus writes. A missing key gives UNKNOWN.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager", MODE_PRIVATE);
    	
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, null filename or empty filename skips straight to ERROR_SAVING without
    	// touching the loader.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps the success path from falling through to the error
					// status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	// Reached for invalid input or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197519.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows is sent.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so every caller sets the error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off mid-write. Pending or running
		// loads are marked cancelled through the state field directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
    			Playlist playlist = null;

    			if (filename != null && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAgeMillis);

		    		// Checked after loadPlaylist returns. An expander left over from an earlier
		    		// EXPAND also counts if it was cancelled.
		    		if (cancelled || 
		    		    (loader != null && loader.isCancelled()) ||
		    		    (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else {
		    			if (playlist != null) {
			    			if (playlist != null) {
				    			Intent broadcast = new Intent();
				    			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			// currentPlaylist is replaced only on a successful, uncancelled
				    			// load, so a failed load keeps the previous playlist.
				    			currentPlaylist = playlist;
				    			broadcast.putExtra(EXTRA_FILENAME, filename);
				    			sendBroadcast(broadcast);
			    			}
		    			}
		    			else {
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
			    			// ERROR_LOADING, so receivers can tell why nothing was loaded.
			    			broadcast.putExtra(EXTRA_STATUS, status.name());
			    			broadcast.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(broadcast);
		    			}
		    		}
    			}
    			else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
    			}
			}
			else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

    			if (playlist != null) {
    				playlistId = playlist.id;
					// All four ids default to 0 when absent, and each one is passed to
					// getStringArray below, so callers need to supply valid array resources.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still lets the save flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

	    			if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			playlist = null;
	    			}
	    			else if (playlist != null) {
	        			Resources res = getResources();
	        			if (res != null) {
		        			// The expander copies the playlist's metadata, then builds a new
		        			// playlist from the four resource arrays, which are read in parallel.
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		        			if (expander != null) {
			        			String[] files = res.getStringArray(filesResId);
			        			String[] titles = res.getStringArray(titlesResId);
			        			String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
			        			expander.annotation = playlist.annotation;
			        			expander.info = playlist.info;
			        			expander.creator = playlist.creator;
			        			expander.image = playlist.image;
			        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
		        			else {
		        				playlist = null;
		        			}
	        			}
	        			else {
	        				playlist = null;
	        			}
	    			}
	    			else {
	    				playlist = null;
	    			}

	    			// Catches a cancel that arrived during expand. The status test keeps the
	    			// earlier cancelled branch from broadcasting a second error.
	    			if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
	    			}
	    			else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the loaded one, so a later SAVE
			    			// writes the expanded version.
			    			currentPlaylist = playlist;
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			sendBroadcast(broadcast);
		    			}

		    			// Saving happens after the EXPANDED broadcast and sends its own SAVED or
		    			// ERROR broadcast.
		    			if (saveAfterExpanding) {
		    				savePlaylist(playlist, filename);
		    			}
	    			}
	    			else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
	    			}
    			}
    			else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
    			}
			}
			else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist sets SAVING again when its input is valid, and otherwise moves
	    		// straight to ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so this reaches a
		// job already running on the worker. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
