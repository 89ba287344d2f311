package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that can load, expand and save playlists in a background thread.
 * 
 * Intents that request that a playlist be loaded or saved should have a filename as an extra i.e. 
 * the extra key has a prefix of EXTRA_ELEMENT and a suffix of ".FILENAME" 
 * e.g. "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME" with the filename passed as 
 * the value i.e. intent.putExtra(EXTRA_FILENAME, value);
 */
public class Audio197495_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance and is readable through
	 * getCurrentPlaylist. Set only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared here. Every later load or expand handled by
	 * this instance therefore reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
    /**
     * Creates the service with a named worker thread.
     */
	public Audio197495_PlaylistManager() {
		super("Audio197495_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish during shutdown. Only loading is asked to stop. A
		// cancel intent, by contrast, stops the store even while saving.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				// Ask the loader to stop loading if it is busy.
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Ask the expander to stop expanding if it is busy.
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle 'cancel' intents by cancelling data loading etc.
		if (intent != null) {
			String action = intent.getAction();
			
            // Cancel must be acted on here, on the main thread, as soon as it arrives. In
            // onHandleIntent it would wait in the queue behind the very work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;
            	if (playlistStore != null) {
            		// Ask the loader to stop loading or saving if it is busy.
            		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		// Ask the expander to stop expanding if it is busy.
            		playlistExpander.cancel();
	            }
        		// Stop the service
            	this.stopSelf();
	        }
		}
		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maxAgeInMilliSecs only relevant when loading from a cache file.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // Quick exit if no filename supplied.
                if (filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                } else {
	                // Load the playlist data
	                playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);
	                
	                // Remember that the loader can be interrupted so we have to deal with such a possibility.

	                if (cancelRequested || 
		           		 (playlistStore != null && playlistStore.isCancelled()) ||
		           		 (playlistExpander != null && playlistExpander.isCancelled())) {
		           		 // If loading was cancelled
		           		 this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		           		 this.broadcastError(filename, null);
		           		 
	                } else if (playlist != null) {
	            		 // Loading succeeded, let everyone know.
	            		 if (playlist != null) {
	            			 Intent outIntent = new Intent();
	            			 outIntent.setAction(ACTION_PLAYLIST_LOADED);
	            			 outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			 // save the playlist so that other classes can access it.
	            			 currentPlaylist = playlist;
	            			 outIntent.putExtra(EXTRA_FILENAME, filename);
	            			 // currentPlaylist is assigned before this broadcast, so receivers
	            			 // calling getCurrentPlaylist already see the new playlist.
	            			 this.sendBroadcast(outIntent);
	                	}       
	            	 } else {
	            		 // If loading failed
	            		 Intent outIntent = new Intent();
	            		 outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            		 outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	 // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
		            	 // ERROR_LOADING.
		            	 outIntent.putExtra(EXTRA_STATUS, status.name());
	            		 outIntent.putExtra(EXTRA_FILENAME, filename);
	            		 this.sendBroadcast(outIntent);
	            	 }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	// Playlist to start with is the currently loaded one.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
	            	String playlistId = sourcePlaylist.id;
	            	String filename = "";
	            	
	            	// Extract expander input arrays from extras.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	// All four resource ids are required. The 0 default is not a valid resource
	            	// id, and getStringArray throws Resources.NotFoundException for it.
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A missing filename extra gives null, which passes the empty check.
	            	// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
	            	
	            	// Don't expand if cancellation was requested.
	            	if (cancelRequested) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		// Cancellation is reported with the source playlist id and no filename.
	            		this.broadcastError(null, sourcePlaylist.id);
	            		return;
	            	} else 
	            	if (sourcePlaylist != null) {
	            		// do expanding
	            		Resources resources = this.getResources();
		                if (resources != null) {
		                	// The expander is stored in the field before any work starts, so a
		                	// cancel intent or onDestroy can reach it.
		                	this.playlistExpander = new Playlist.PlaylistExpander(
			                		sourcePlaylist.id,
			                		sourcePlaylist.title);
		                	if (this.playlistExpander != null) {
				                // Get the filename strings
				                String[] itemFilenames = resources.getStringArray(filesResId);
				                // Get the titles
				                String[] itemTitles = resources.getStringArray(titlesResId);
				                // Get the descriptions
				                String[] itemDescriptions = resources.getStringArray(descriptionsResId);
				                // Get the track type strings
				                String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
				                // Expand the playlist with a list of tracks
				                Playlist.PlaylistExpander expander = this.playlistExpander;
				                
				                // Put source playlist data into the expander
				                expander.creator = sourcePlaylist.creator;
				                expander.image = sourcePlaylist.image;
				                expander.annotation = sourcePlaylist.annotation;
				                expander.info = sourcePlaylist.info;

				                // Now do the expansion.
		            			 playlist = expander.expand(itemFilenames, itemTitles, itemDescriptions, itemTrackTypes).build();
		                	}
		                }
	            	}
	                
	            	// Cancellation wins over a built playlist, just as in loading.
	            	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	            		// If expanding was cancelled
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistId);
	            	} else if (playlist != null) {
		        		// Expanding succeeded, update status.
	            		this.setStatus(PlaylistStatus.EXPANDED);
		        		if (playlist != null) {
		        			// Let everyone know.
		        			Intent outIntent = new Intent();
		        			outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Keep the playlist so that other classes can access it.
			            	currentPlaylist = playlist;
			            	// Expand broadcasts identify the playlist by id, not by filename.
			            	outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	this.sendBroadcast(outIntent);
		            	}       
			            
		         		// Call the save playlist method if required.
		         		if (saveAfterExpanding) {
		        			// Saving happens after the expanded broadcast. Status moves on from
		        			// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
		        			this.savePlaylist(playlist, filename);
		        		}
		        	 } else {
		        		 // If expanding failed
		        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		this.broadcastError(null, playlistId);
		        	 }
            	} else {
            		// No playlist to expand
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// With no current playlist there is neither a filename nor an id to report.
            		this.broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves currentPlaylist. If nothing is loaded, or the filename is null or empty,
            	// the result is ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	// Grab the filename out of the extras.
            	String filename = intent.getStringExtra(EXTRA_FILENAME); 
            	
            	// Get the playlist to write to file.
				this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
                
        }
	}
	
	/**
	 * Load a playlist file into memory. In particular note that the
	 * loading can be interrupted, either by a 'cancel' action or
	 * by having the whole service shut down.
	 * 
	 * @return the loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		
		// Create the loader
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
        	// Use the loader to load the playlist
            try {
            	// The time is read before loading, so staleness is measured from the start of the
            	// load.
            	long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                
            	// On cancel nothing is returned and the status is left as the caller set it. A
            	// loader error returns nothing and sets ERROR_LOADING.
            	if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                	// Check how old the cached playlist is.
            		// Sort out negative times in data by treating as plenty stale enough to reload
            		long staleness = now - playlistStore.timestamp;
            		// With the default 86,400,000 ms, a cache stamped 90,000,000 ms before now is
            		// STALE. A timestamp in the future gives negative staleness and is also STALE.
            		if (maxAgeInMilliSecs > 0 && (staleness < 0 || staleness > maxAgeInMilliSecs)) {
            			this.setStatus(PlaylistStatus.STALE);
            		} else {
            			// Working loader, retrieve the playlist.
                        playlist = this.playlistStore.read(this);
                   		this.setStatus(PlaylistStatus.FRESH);
            		}
            	} else if (!playlistStore.isCancelled()) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
           		// If filename was invalid
       		 	this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
       		 	this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}
	
	/**
	 * Broadcast an ERROR intent with the specified extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create the intent
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so setStatus must be called before this method.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Send the intent
		this.sendBroadcast(intent);	
	}
	
	/**
	 * Convenience method to determine whether the service is currently dealing
	 * with expanding. 
	 * @param context
	 * @return true if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Status comes from shared preferences, so callers outside the service can query it
		// without a reference to the running instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method to determine whether the service is currently loading
	 * or expanding. 
	 * @param context
	 * @return true if loading or expanding, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method to determine whether the service is currently saving
	 * or expanding. 
	 * @param context
	 * @return true if saving or expanding, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well, because an expand may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get the status of the playlist manager from the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the playlist status from the shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Retrieve the status
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			// The stored name must match a PlaylistStatus constant. Otherwise valueOf throws
			// IllegalArgumentException, so renaming a constant breaks previously stored values.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the current playlist, or null if none has been loaded,
	 * expanded or set yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Set the status of the playlist manager.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Save the playlist status into the shared preferences for public consumption
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Remember status
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
    /**
     * Save or overwrite a playlist to a file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	// Starts true so that every path except a completed save ends in ERROR_SAVING and an error
    	// broadcast.
    	boolean saveFailed = true;
    	String errorFilename = filename;
    	
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
    		// Replaces any loader held in the field. Cancel intents and onDestroy now act on this
    		// saver instead.
    		this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        	if (this.playlistStore == null) {
        		return;
        	} else {
	        	// Use the loader to save to the file
	            try {
					this.playlistStore.save(this, filename);
					saveFailed = false;

					this.setStatus(PlaylistStatus.SAVED);
					// Let everyone know
	       			Intent outIntent = new Intent();
	       			outIntent.setAction(ACTION_PLAYLIST_SAVED);
	       			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       			outIntent.putExtra(EXTRA_FILENAME, filename);
	       			this.sendBroadcast(outIntent);
					
				} catch (IOException e) {
					// An IOException leaves saveFailed true, so the error is reported below.
					e.printStackTrace();
				}
        	}
        } 
        
        if (saveFailed) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(errorFilename, null);
        }
    }
	
	/**
	 * Name of file to use as shared preferences store.
	 */
	static final String PREF_FILE_NAME = "com.mivorio.dev627090.app671081.Audio197495.PlaylistManager";
	/**
	 * Name of shared preference for the status of the manager.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Prefix of all extras.
	 */
	public static final String EXTRA_ELEMENT = "com.mivorio.dev627090.app671081.PlaylistManager.extra";
	/**
	 * Extra that identifies status.
	 */
	public static final String EXTRA_STATUS = EXTRA_ELEMENT + ".STATUS";
	/**
	 * Extra that identifies a playlist source and destination for use in disk I/O.
	 */
	public static final String EXTRA_FILENAME = EXTRA_ELEMENT + ".FILENAME";
	/**
	 * Extra that identifies a playlist id. 
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ELEMENT + ".PLAYLIST_ID";
	/**
	 * Extra giving the maximum age in milliseconds of a loaded playlist; zero or less accepts any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ELEMENT + ".MAX_AGE_MILLISECS";
	/**
	 * Extra that identifies a tracks library resource ID as an integer for use in the Expander.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_ELEMENT + ".FILES_RES_ID";
	/**
	 * Extra that identifies a titles library resource ID as an integer for use in the Expander.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ELEMENT + ".TITLES_RES_ID";
	/**
	 * Extra that identifies a descriptions library resource ID as an integer for use in the Expander.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ELEMENT + ".DESCRIPTIONS_RES_ID";
	/**
	 * Extra that identifies a track types library resource ID as an integer for use in the Expander.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ELEMENT + ".TRACK_TYPES_RES_ID";
	/**
	 * Extra that identifies a boolean flag determining whether data should be saved to Extra Filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ELEMENT + ".SAVE_AFTER_EXPANDING";
    
	/**
	 * Prefix of all actions and broadcasts.
	 */
	public static final String ACTION_ELEMENT = "com.mivorio.dev627090.app671081.Audio197495.PlaylistManager.";
	/**
	 * Action to use for declaring a Load.
	 */
	public static final String ACTION_LOAD = ACTION_ELEMENT + "action.LOAD";
	/**
	 * Action to use for declaring an Expand.
	 */
	public static final String ACTION_EXPAND = ACTION_ELEMENT + "action.EXPAND";
	/**
	 * Action to use for declaring a Cancel.
	 */
	public static final String ACTION_CANCEL = ACTION_ELEMENT + "action.CANCEL";
	/**
	 * Action to use for declaring a Save.
	 */
	public static final String ACTION_SAVE = ACTION_ELEMENT + "action.SAVE";
	/**
	 * Action for broadcasting that the playlist has been loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_ELEMENT + "broadcast.PLAYLIST_LOADED";
	/**
	 * Action for broadcasting that the playlist failed to have loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_ELEMENT + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action for broadcasting that the playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_ELEMENT + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action for broadcasting that the playlist has been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_ELEMENT + "broadcast.PLAYLIST_SAVED";
	/**
	 * Action for broadcasting an error.
	 */
	public static final String ACTION_ERROR = ACTION_ELEMENT + "broadcast.ERROR";

}
