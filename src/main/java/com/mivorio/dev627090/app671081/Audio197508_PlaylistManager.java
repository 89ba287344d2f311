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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as broadcasts.
 */
public class Audio197508_PlaylistManager extends IntentService {

	// Constants that identify the different actions that the PlaylistManager can perform
	final private static String MANAGER_PREFIX = "com.mivorio.dev627090.app671081.Audio197508.PlaylistManager.";
	/**
	 * Each action is matched with equals() against the intent action in onHandleIntent and
	 * onStartCommand, so senders must use these exact constants.
	 */
	final public static String 
		ACTION_LOAD = MANAGER_PREFIX + "action.LOAD",
		ACTION_SAVE = MANAGER_PREFIX + "action.SAVE",
		ACTION_EXPAND = MANAGER_PREFIX + "action.EXPAND",
		ACTION_CANCEL = MANAGER_PREFIX + "action.CANCEL";
	
	// Constants that identify the broadcasts sent by the PlaylistManager
	final private static String BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";
	final public static String
		ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Constants that identify the extra parameters of the intents and broadcasts
	final private static String EXTRA_PREFIX = "com.mivorio.dev627090.app671081.PlaylistManager.extra.";
	final static String 
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Preferences file for shared variables
	final static String 
		PREFERENCES_FILENAME = "com.mivorio.dev627090.app671081.Audio197508.PlaylistManager",
		PREFERENCES_STATUS = "STATUS";
	
	// Static instance of Playlist
	private static Playlist currentPlaylist;
	
	// Static accessor for currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	// Static mutator for currentPlaylist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Instances of PlaylistExpander and PlaylistLoader classes (if they are
	//    currently being used). Must be "volatile" because they are accessed
	//    by different threads (i.e. onStartCommand is in the UI thread)
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	// Internal state flags
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status;

	public Audio197508_PlaylistManager() {
		super("Audio197508_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN. Nothing is written to preferences until the
		// first setStatus call, so readStatus can still return a status left by an earlier
		// instance.
		status = PlaylistStatus.UNKNOWN;
	}

	// Static accessor to read the current status of this IntentService
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored. Otherwise the stored string must be a
		// PlaylistStatus constant name, which setStatus always writes.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(settings != null) {
        	if(settings.contains(PREFERENCES_STATUS)) {
        		result = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return result;
	}
	
	// Sets the status of this IntentService and writes it to the shared
	//    preferences file, so that other instances (e.g. the Activities) can
	//    read the status by calling the static function readStatus()
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(PREFERENCES_STATUS, status.name());
        		// commit() writes synchronously, so the new status is readable by other components
        		// before the next step runs. Blocking is acceptable because onHandleIntent runs on
        		// the worker thread.
        		editor.commit();
        	}
        }
	}
	
	// Broadcasts an error message if an error occurs during the playlist
	//    manager's work
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status, so every caller sets the status before
		// calling broadcastError.
		broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);		
	}
	
	// Static function accessible by other classes to check if the playlist
	//    manager is currently expanding a playlist.
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	// Static function accessible by other classes to check if the playlist
	//    manager is currently loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	// Static function accessible by other classes to check if the playlist
	//    manager is currently saving or expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any long running loader or expander routine
		if(status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Only a pending or running load is cancelled,
			// by setting its state directly.
			if( (loader != null) && (loader.isPending() || loader.isRunning()) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( (expander != null) && (expander.isPending() || expander.isRunning()) ) expander.cancel();
		super.onDestroy();
	}
	
	// Handle intents that can be processed by one of these actions
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			final String filename;
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio197508_PlaylistManager.EXTRA_FILENAME);
				// The maximum file age defaults to one day, in milliseconds.
				long maxFileAge = intent.getLongExtra(Audio197508_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {				
					Playlist playlist = loadPlaylistFile(filename, maxFileAge);
					// If someone has called a cancel of loading or expanding, don't continue!
					if(cancelRequested || (((loader != null) && (loader.isCancelled()))) || ((expander != null) && (expander.isCancelled()))) {
						// The cancel check runs after the load returns, so a cancel that arrives
						// mid-load discards the result even when a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								// Broadcast a playlist loaded intent
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before broadcasting, so receivers
								// that call getCurrentPlaylist see the new one.
								Audio197508_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The playlist could not be loaded; report the status
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Retrieve the current playlist
				Playlist playlist = Audio197508_PlaylistManager.getCurrentPlaylist();
				// If there is a current playlist, then expand it
				if(playlist != null) {
					// Capture the current playlist ID
					String playlistId = playlist.id;
					// Retrieve the integer ID of the string resource array for 
					//    the files, titles, descriptions and track types
					int files_res_id = intent.getIntExtra(Audio197508_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					// A missing resource ID extra defaults to 0, which getStringArray cannot
					// resolve, so all four IDs must be supplied.
					int titles_res_id = intent.getIntExtra(Audio197508_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(Audio197508_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(Audio197508_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					// Retrieve the filename to save the playlist to
					filename = intent.getStringExtra(Audio197508_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(Audio197508_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// The expanding process may start after a cancellation
					boolean cancelReported = false;
					if(cancelRequested) {
						// cancelRequested is never cleared in this class, so it stays set for the
						// rest of this instance's life.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						cancelReported = true;
						playlist = null;
					} else if(playlist != null) {
						// We have a playlist, now retrieve a reference to the 
						// application resources
						Resources resources = getResources();
						if(resources != null) {
							// Create a PlaylistExpander to expand this playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								// Retrieve the resource arrays that hold the filenames
								// and titles
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								// Pass all the required info into the expander and expand
								//    to create a fully qualified playlist
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// If someone has cancelled the expander, don't continue!
					if(cancelReported) {
						// The cancellation has already been reported above
					} else if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if(playlist != null) {
							// EXPANDED is set before the broadcast and before any save, which then
							// moves the status to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if(playlist != null) {
								// Broadcast a playlist expanded intent
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio197508_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
								if(saveAfterExpanding) {
									// There is a save after expanding command pending
									savePlaylist(playlist, filename);
								}	
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Retrieve the filename to save the playlist to
				filename = intent.getStringExtra(Audio197508_PlaylistManager.EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING plus an
				// error broadcast.
				savePlaylist(Audio197508_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Success returns early. Invalid input and IOException both fall through to the error
		// report below.
		if( (playlistToSave != null) && (filename != null) && (!"".equals(filename)) ) {
			// Create a PlaylistLoader instance to save the playlist
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a playlist saved intent
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio197508_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	private Playlist loadPlaylistFile(String playlistFilename, long maxFileAge) {
		Playlist result = null;
		// Create a PlaylistLoader instance to load the playlist
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Load the playlist file
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// Did we manage to load the playlist?
				if((!loader.isCancelled()) && (!loader.hasFailed())) {
					// The playlist is stale if it is older than the maximum file age
					long fileAge = now - loader.timestamp;
					// maxFileAge of 0 or less disables the check. With the default of 86,400,000
					// ms, a file saved 25 hours earlier has an age of 90,000,000 ms and is STALE.
					// A timestamp in the future gives a negative age and is also STALE.
					if( (maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if(intent != null) {
			action = intent.getAction();
			// This runs on the main thread as the intent arrives, so a cancel takes effect while
			// the worker is still busy with an earlier intent.
			if(ACTION_CANCEL.equals(action)) {
				// Set the cancel requested flag
				this.cancelRequested = true;
				// Cancel any long running loader or expander
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				// Terminate this service immediately
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
