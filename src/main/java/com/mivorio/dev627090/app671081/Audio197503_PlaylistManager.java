/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, choosing
 * the work by the action string of each queued intent. Every step records a PlaylistStatus twice:
 * in the volatile status field and in private shared preferences under "STATUS", so other
 * components can poll it through readStatus and the is* helpers. Results go out as broadcasts
 * (loaded, not loaded, expanded, saved, error) with filename, status or playlist-id extras. EXPAND
 * and SAVE work on the static currentPlaylist, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is handled in onStartCommand on the main thread, which raises flags that
 * onHandleIntent checks once the work returns.
 */
package com.mivorio.dev627090.app671081;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197503_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance while the process lives; LOAD and EXPAND
	 * replace it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and onDestroy read it, while
	 * other components see only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio197503_PlaylistManager() {
	    super("Audio197503_PlaylistManager");
	}

	/**
	 * Gets the current playlist. Will be null if none has been loaded yet.
	 */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
     * enough; otherwise returns null with status ERROR_LOADING, NOT_FOUND or STALE, or with status
     * unchanged on cancellation. maxAgeMilliseconds <= 0 turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		// Stored in the field before loading so a CANCEL or onDestroy on the main thread can mark
		// it cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the load's own duration is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// check lastmod date
					long age = now - playlistLoader.timestamp;
					// Example with the one-day default of 86,400,000 ms: a file stamped two hours
					// ago gives age 7,200,000 and is FRESH; one stamped 25 hours ago is STALE. A
					// negative age, from a timestamp later than now, is also STALE while the check
					// is on.
					if (maxAgeMilliseconds <= 0 || (age >= 0 &&
								age <= maxAgeMilliseconds)) {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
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
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager",
                                           Activity.MODE_PRIVATE);
                                            
        if (prefs != null) {
            // Returns UNKNOWN when nothing has been stored yet; a stored string that is not an
            // enum constant name makes valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS")) 
            		result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
            				PlaylistStatus.UNKNOWN.name()));
        }		
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
	 * an error broadcast whose filename may be null. On success status moves SAVING to SAVED and
	 * PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy skips cancelling the loader while status is
			// SAVING, so a save in progress is left to finish.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
	            try {
	            		if (false) throw new IOException();
					playlistLoader.save(this, filename);
					
					// signal that it was saved
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);	
				} 
	            catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before the write so broadcastError and onDestroy see the same value that
	 * gets persisted. commit writes synchronously, which here runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putString("STATUS", status.name());
        			editor.commit();
        		}
        }
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so each caller calls setStatus before this; the filename and id
		// extras are added only when non-null.
		broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
		if (id != null) broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", id);
		
		sendBroadcast(broadcastIntent);	
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, which stays at the last value written until the next
		// setStatus, even after the service has stopped.
		PlaylistStatus readStatus = Audio197503_PlaylistManager.readStatus(cw);
		return readStatus == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = Audio197503_PlaylistManager.readStatus(cw);
		return readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = Audio197503_PlaylistManager.readStatus(cw);
		return readStatus == PlaylistStatus.SAVING ||
				readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state field directly, while the expander has its
		// own cancel method.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		// A null intent gives a null action, which matches no branch below, so nothing happens.
		if (intent != null) {
			action = intent.getAction();
		}
		else {
			action = null;
		}
		
		if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.LOAD".equals(action)) {
		    
			// Set before any work so pollers see LOADING while the file is read; the maximum age
			// defaults to one day when the extra is absent.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			// File must be specified in the intent
			if (filename != null && !"".equals(filename)) {

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancelled?
				if (cancelRequested || 
		   				(playlistLoader != null && playlistLoader.isCancelled()) ||
		   					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// signal that it was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastIntent);					
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Playlist toExpand = getCurrentPlaylist();
			Playlist expanded = null;
			String id = null;
			if (toExpand != null) {
				id = toExpand.id;
				// Each of these extras must name a string-array resource; without one the id is 0,
				// and getStringArray fails for it.
				int filesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// Save after expanding?
				boolean saveAfterExpanding = false;
				// The SAVE_AFTER_EXPANDING flag is only read when the filename extra is not the
				// empty string.
				if (!"".equals(saveFilename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
				}
				// Cancelled?
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (toExpand != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title, then takes
						// its creator, annotation, info and image; expand(...).build() returns the
						// new playlist.
						playlistExpander = new Playlist.PlaylistExpander(toExpand.id, 
								toExpand.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);		
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);
							playlistExpander.creator = toExpand.creator;
							playlistExpander.annotation = toExpand.annotation;
							playlistExpander.info = toExpand.info;
							playlistExpander.image = toExpand.image;
							expanded = playlistExpander.expand(files, titles, descriptions, types)
										.build();
						}
					}
				}
				
				// Cancelled?
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported above
				}
				else if (playlistExpander != null && 
						playlistExpander.isCancelled()) {
					// Covers a cancel that reached the expander during expand, through
					// onStartCommand or onDestroy.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else {
					if (expanded != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// signal that it was expanded
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the expanded playlist.
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);	
						}
						
						// Saving then moves status on from EXPANDED to SAVING and to SAVED or
						// ERROR_SAVING, so pollers stop seeing EXPANDED.
						if (saveAfterExpanding) 
							savePlaylist(expanded, saveFilename);
					}
					else {
						// We're done (and not by cancellation)
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} 
		else if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.SAVE".equals(action)) {
		    
			// A null current playlist or a missing filename makes savePlaylist report
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
		// cancel work still running. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			
			this.stopSelf();
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
