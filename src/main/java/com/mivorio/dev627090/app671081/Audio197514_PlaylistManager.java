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
 * A service that loads, saves and expands app playlists in the background.
 */
public class Audio197514_PlaylistManager extends IntentService {

	/**
	 * The playlist currently held in memory. Global to all instances of the service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The object used to load and save playlist files.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The object used to expand the playlist with the track data held in resources.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The playlist processing may get cancelled while in progress.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current status of the loading/saving/expanding process.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio197514_PlaylistManager() {
		// IntentService handles intents one at a time on a single worker thread, so LOAD, EXPAND
		// and SAVE never overlap.
		super("Audio197514_PlaylistManager");
	}

	/**
	 * Returns the currentPlaylist object held in memory.
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist file, unless it is older than maxAgeMs.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMs) {
		// Returns null when the file is stale, missing, unreadable or not opened; the status
		// records which.
		Playlist result = null;
		// Clear any previous state
		loader = new Playlist.PlaylistLoader();	// Force to non-null
		if (loader == null) return result;
		try {
			long now = System.currentTimeMillis();
			// Make a local copy of the reference for thread safety
			Playlist.PlaylistLoader currentLoader = loader;
			currentLoader.load(this, fileName);
			// Loading can be cancelled by another thread at this point
			if (currentLoader.isCancelled()) return result;
			if (currentLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			// Age is measured from the start of this call. With maxAgeMs 86400000 (one day), a
			// file modified 90000000 ms ago is STALE, and a future modification time (negative
			// age) is STALE too. A maxAgeMs of 0 or less skips the check.
			long ageMs = now - currentLoader.timestamp;
			// If we are allowing caching, then check last modified date
			if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = currentLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, since FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return result;
	}
	
	/**
	 * Returns the last name associated with the shared preferences key STATUS.
	 * @param context The parent activity / application context;
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file name and key as setStatus.
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			String stringValue = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			value = PlaylistStatus.valueOf(stringValue);
		}
		return value;
	}

	/**
	 * Sets the global currentPlaylist object held in memory.
	 * @param newPlaylist The playlist object to hold in memory.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Saves the playlist to disk.
	 * @param playlist The playlist object to be saved.
	 * @param fileName The filename to be used for the file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// setStatus must run before broadcastError, which copies the current status field into
			// the STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before writing so onDestroy does not cancel the loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		// Open a new local Playlist loader
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast a successful playlist save
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	// Must include the default category
			// Include the desired filename in the Intent that is broadcast
			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcastIntent);		// Broadcast that the playlist has been saved
			// Skips the error path below, which is reached only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Saves the PlaylistStatus value to Shared Preferences, and to memory.
	 * @param newStatus A PlaylistStatus value to be persisted / retained.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is what broadcastError and onDestroy read; the preference is what the static
		// getters read.
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs == null) return;
		SharedPreferences.Editor editor = statusPrefs.edit();
		if (editor != null) {
			editor.putString("STATUS", newStatus.name());
			// commit() writes synchronously, so the stored status is on disk before any following
			// broadcast.
			editor.commit();
		}
	}
	
	/**
	 * A helper function that broadcasts the Playlist ERROR action with data extras.
	 * @param fileName The name of the playlist file being loaded or saved, or null.
	 * @param playlistId The id of the playlist being expanded, or null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	// Must include the default category
		// Include the playlist status as to why we are not broadcasting.
		broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		// Null arguments leave the extra out rather than storing null.
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * Returns true if the playlist manager state is EXPANDING.
	 * @param context The parent activity / application context;
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so any component with a context can call it without a
		// service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager state is either EXPANDING or LOADING.
	 * @param context The parent activity / application context;
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = getStatus(context);
		if (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the playlist manager state is either EXPANDING or SAVING.
	 * @param context The parent activity / application context;
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = getStatus(context);
		if (myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Make sure the loaders are cancelled if the service is killed.
	 */
	@Override
	public void onDestroy() {
		/*
		 * If there is an active save operation then defer the
		 * cancellation of the loader until it is complete.
		 */
		if (status != PlaylistStatus.SAVING) {
			// Make a local copy of the reference for thread safety
			Playlist.PlaylistLoader currentLoader = loader;
			if (currentLoader != null) {
				if (currentLoader.isRunning() || currentLoader.isPending()) {
					currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// If expanding, cancel it
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle commands sent in an Intent to the service for processing asynchronously:
	 * 
	 * action.LOAD - Load a playlist file and convert it into an internal Playlist object.
	 * action.EXPAND - Takes the existing internal Playlist object and expands it
	 * with the track data held in string array resources.
	 * action.SAVE - Saves the internal Playlist object to a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.LOAD".equals(action)) {
			/*
			 * Use the file name and playlist caching period supplied in the message
			 * and pass in to the loadPlaylistFile function.
			 * Then broadcast a PLAYLIST_LOADED message.
			 */
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms (24 hours) when the extra is absent.
			long maxAgeMs = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist result = loadPlaylistFile(fileName, maxAgeMs);
			// Don't broadcast the processing result if the work was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (result != null) {
				// Broadcast that the playlist has been loaded
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	// Must include the default category
					// Set both the global currentPlaylist object held in memory and include the playlist name.
					currentPlaylist = result;	// Globally visible to all service instances
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}					
			}
			// Otherwise broadcast that the playlist was not loaded.
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	// Must include the default category
				// Include the playlist status as to why we are not broadcasting.
				broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);		// Broadcast that the playlist could not be loaded
			}
		} else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.EXPAND".equals(action)) {
	     	/*
			 * Use the resource ids supplied in the received message
			 * to load the lists of files, titles, descriptions and track types, and expand
			 * the data held in the currentPlaylist object in memory with them.
			 * Then broadcast a PLAYLIST_EXPANDED message.
			 */
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of the shared playlist, so a later setCurrentPlaylist does not
			// change the playlist being expanded.
			Playlist result = null, playlist = currentPlaylist;
			String playlistId;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four resource ids must be supplied; a missing extra defaults to 0, which is not
			// a valid resource id.
			int filesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveToFileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			// Needs both the flag and a non-empty name; a null name passes this test and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources rsrc = getResources();
				// If we have a playlist, use the resources to build the expanded form
				if (rsrc != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = rsrc.getStringArray(filesResId);
						String[] titles = rsrc.getStringArray(titlesResId);
						String[] descriptions = rsrc.getStringArray(descriptionsResId);
						String[] trackTypes = rsrc.getStringArray(trackTypesResId);
						// Copy the playlist's meta data into the expander
						expander.creator = playlist.creator;
						expander.annotation = playlist.annotation;
						expander.info = playlist.info;
						expander.image = playlist.image;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand during build, so this is checked
			// before the result is published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Broadcast that the playlist has been expanded.
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	// Must include the default category
					// Update the global, in-memory copy of the expanded playlist
					currentPlaylist = result;
					// Include the playlist id in the Intent that is broadcast to interested parties.
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", result.id);
					sendBroadcast(broadcastIntent);		// Broadcast that the playlist has been expanded
				}
				// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED first,
				// then PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					// Save the expanded playlist to disk with the supplied filename
					savePlaylist(result, saveToFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.SAVE".equals(action)) {
	     	/*
			 * Use the filename supplied in the message
			 * and pass in to the savePlaylist function.
			 * Then broadcast a PLAYLIST_SAVED message.
			 */
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			// A null in-memory playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.CANCEL".equals(action)) {
			// Do nothing here, since this is done in the onStartCommand method
		}
	}
	
	/**
	 * Supports cancelling of playlist loading and expanding.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    	// worker thread is still busy with an earlier LOAD or EXPAND.
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev627090.app671081.Audio197514.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			// Make a local copy of the reference for thread safety
    			Playlist.PlaylistLoader currentLoader = loader;
    			if (currentLoader != null) currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			// stopSelf() with no id stops the service even with intents still queued;
    			// onDestroy then cancels the loader and expander.
    			stopSelf();
    		}
    	}
        // The CANCEL intent still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
   }
	
}
