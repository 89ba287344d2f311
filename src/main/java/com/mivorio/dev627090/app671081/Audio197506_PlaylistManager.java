/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE work on whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left
 * there. Every status change is also written to shared preferences under "STATUS", so the static
 * query methods can see progress from other components without a service instance. CANCEL is
 * handled in onStartCommand on the main thread: it flags the running loader or expander, which the
 * worker checks once the current step returns.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app671081.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app671081.Playlist.PlaylistLoader;
import com.mivorio.dev627090.app671081.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio197506_PlaylistManager extends IntentService {
	
	// status of any ongoing loading
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loader performs the actual work
	private volatile PlaylistLoader loader;
	
	// expander performs the actual work
	private volatile PlaylistExpander expander;
		
	// cancelled ?
	private volatile boolean cancelled;
	
	// currently loaded playlist
	private static Playlist currentPlaylist;

	// return the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		// The field is static, so it is shared by all instances in the process and stays null
		// until a playlist is stored.
		return currentPlaylist;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, is stale or the file is missing, so callers
	 * must check the result. Status is set for stale, missing, failed and IO-error cases.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		long dateStamp;
		long ageMillis;
		Playlist result;
		
		result = null;
		// A new loader replaces the field on each call, so onDestroy and CANCEL act on the one
		// that is currently running.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of this
				// call, not from its end.
				dateStamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// stale?..
				ageMillis = dateStamp - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE); 
					return result;
				}
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return result;
	}

	/**
	 * Reads the persisted copy that setStatus writes, so it returns UNKNOWN when nothing has been
	 * stored yet; the stored text is always an enum name() from setStatus, which is what valueOf
	 * expects.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences preferences;
		PlaylistStatus status; 

		status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones in setStatus, or this
		// always returns UNKNOWN.
		preferences = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));					
			}				
		}
		return status;
	}
	
	// set playlist reference - NB don't use for playing single files as they
	// should't have a playlist, instead not loading
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING without ever
	 * reaching SAVING; on success the status ends as SAVED and PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// send broadcast to notify playlist was saved
					intent = new Intent();
	                intent.setAction("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
			        this.sendBroadcast(intent);
					
					// Returning here skips the shared error path below, which is reached only by
					// invalid input or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// rather than return just let fall through to error broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError then leaves out the filename extra.
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field and the persisted copy together; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		this.status = status;
		preferences = this.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent;
		
		// send broadcast with appropriate error
		intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
        this.sendBroadcast(intent);
	}

	/**
	 * Like the two helpers below, this checks the persisted status, so it reflects the last value
	 * set by any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;
	
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;
	
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio197506_PlaylistManager() {
		super("Audio197506_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// stops any loading unless currently waiting for the playlist to save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// loadPlaylistFile checks isCancelled after load returns and then gives back null.
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Intents arrive one at a time in the order they were queued, so a SAVE queued after a
		// LOAD sees the playlist that LOAD stored.
		String action;
		String filename, saveFilename, playlistID;
		long cacheMaxAge;
		int filesResID, titlesResID, descriptionsResID, trackTypesResID;
		boolean performSave;
		Playlist existingPlaylist;
		Playlist loadedPlaylist;
		Resources resources;
		Intent broadcast;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 hours.
				cacheMaxAge = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylistFile(filename, cacheMaxAge);
				// cancelled may have been set by onStartCommand while the load was running;
				// checking it even after a successful load keeps a cancelled load from replacing
				// currentPlaylist, and a cancelled expander left from an earlier EXPAND also ends
				// up here.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (loadedPlaylist != null) {
						intent = new Intent();
						intent.setAction("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = loadedPlaylist;
			            intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
				        this.sendBroadcast(intent);
					}
					else {
						intent = new Intent();
						intent.setAction("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylistFile last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
				        this.sendBroadcast(intent);
					}
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				// EXPAND needs a playlist already in currentPlaylist; without one it goes to the
				// ERROR_EXPANDING branch at the end.
				existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					playlistID = existingPlaylist.id;
					filesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test when the flag is true; savePlaylist
					// then reports ERROR_SAVING.
					performSave = !"".equals(saveFilename) && 
					intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					if (cancelled) {
						// aborted while loading
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// don't want anything, throw it away and allow GC
						loadedPlaylist = null;
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist != null && (resources = getResources()) != null) {
						// The expander takes the existing playlist's id and title, and the
						// metadata copied below is carried into the rebuilt playlist.
						expander = new PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if (expander != null) {
							// use extra fields from the loaded playlist to set downloading 
							// characteristics
							expander.creator = existingPlaylist.creator;
							expander.info = existingPlaylist.info;
							expander.annotation = existingPlaylist.annotation;
							expander.image = existingPlaylist.image;
							
							// The four resource arrays give the files, titles, descriptions and
							// track types; build returns a new Playlist, which replaces the
							// current one only on success.
							loadedPlaylist = expander.
								expand(resources.getStringArray(filesResID), 
									resources.getStringArray(titlesResID), 
									resources.getStringArray(descriptionsResID), 
									resources.getStringArray(trackTypesResID)).
								build();
						}
						else {
							loadedPlaylist = null;
						}
					}
					else {
						loadedPlaylist = null;
					}
					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even if a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (loadedPlaylist == null) {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
					// else finished playlist expansion
					else {
						// EXPANDED is set before any save; savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (loadedPlaylist != null) {
							// successful completion, send broadcast to notify playlist was expanded
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
				            broadcast.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					        this.sendBroadcast(broadcast);
						}
						if (performSave) {
							savePlaylist(loadedPlaylist, saveFilename);
						}
					}
				}
				else {
					// No current playlist means there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for valid input; for invalid input the status
				// goes from here straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); 
				
				// This saves whatever is in currentPlaylist; when it is null, the result is
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches the loader or
	 * expander while the worker is still busy, instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197506.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which cancels any loader or
				// expander that is still running or pending.
				stopSelf();
			}
		} 
		// The super call still queues every intent for the worker, CANCEL included, and
		// onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
