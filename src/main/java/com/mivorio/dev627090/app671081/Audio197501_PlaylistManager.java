/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the intent action: loading
 * goes through loadPlaylist, which checks the file's age; expanding builds a new playlist from
 * four string-array resources; saving goes through savePlaylist. Successful loads and expansions
 * replace the static currentPlaylist, which other components read through the accessors. Progress
 * is recorded as a PlaylistStatus, both in a volatile field and in private shared preferences, so
 * getStatus and the is* helpers can report it from any context. Cancel requests are acted on in
 * onStartCommand on the main thread rather than waiting in the queue: it flags the running loader
 * or expander and stops the service.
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

/*
 * An IntentService that loads, expands and saves playlists on a background thread
 * instead of on the UI thread.
 */
public class Audio197501_PlaylistManager extends IntentService {
	
	//	Action IDs
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.CANCEL";
	
	//	Broadcast IDs
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME";
	/**
	 * Sent when loading ends without a playlist; its EXTRA_STATUS carries whatever status
	 * loadPlaylist left, such as STALE or NOT_FOUND.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.ERROR";

	//	Intent content keys
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//	Others
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L; // one day

//	Shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev627090.app671081.Audio197501.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	//	Current playlist, shared by all users of this class
	private static Playlist currentPlaylist = null;
	
	/**
	 * Static, so the playlist outlives each service instance; it is replaced on the worker thread
	 * after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker, and a cancel written there must be seen by the running
	 * work. playlistLoader is also reused for saving, so it may hold a save in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while
	 * other components read the persisted one through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio197501_PlaylistManager() {
		super("Audio197501_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent aIntent) {
		if(aIntent != null) {
			final String action = aIntent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	/*
            	 * 	Load playlist
            	 */
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
            	// A null or empty filename skips loading entirely and reports ERROR_LOADING
            	// through the error broadcast.
            	if((filename != null) && ( ! "".equals(filename))) {
                	Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked before the result, so a cancel wins even if a
                	// playlist was read. The expander test also counts an expander left cancelled
                	// by an earlier expand request.
                	if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename,null);
                	}
                	else {
                		// The status sent here is the one loadPlaylist set, for example STALE when
                		// the file was older than the age limit.
                		if(playlist == null) {
                    		Intent intent = new Intent();
                    		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		intent.addCategory(Intent.CATEGORY_DEFAULT);
                    		intent.putExtra(EXTRA_STATUS, status.name());
                    		intent.putExtra(EXTRA_FILENAME,filename);
                    		sendBroadcast(intent);
                    	}
                    	else if(playlist != null) {
                    		Intent intent = new Intent();
                    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    		intent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Published before the broadcast, so receivers that call
                    		// getCurrentPlaylist already see the new playlist.
                    		currentPlaylist = playlist;
                    		intent.putExtra(EXTRA_FILENAME,filename);
                    		sendBroadcast(intent);
                    	}
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	/*
            	 * 	Expand current playlist
            	 */
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read into a local once, so the whole expansion works on one playlist even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist sourcePlaylist = currentPlaylist;
            	if(sourcePlaylist != null) {
            		Playlist playlist = null;
            		String sourcePlaylistId = sourcePlaylist.id;
                	// All four array ids are required; each defaults to 0, which is not a valid
                	// resource id, so getStringArray throws Resources.NotFoundException when an
                	// extra is missing.
                	int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID,0);
                	int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                	int descriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                	int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                	Resources resources;
                	boolean saveAfterExpanding = false;
                	String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                	// Only an empty filename forces saveAfterExpanding off. A missing filename is
                	// null and still reads the flag, after which savePlaylist reports
                	// ERROR_SAVING.
                	if( ! "".equals(filename) ) {
                		saveAfterExpanding = aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                	}
                	if(cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null,sourcePlaylist.id);
                		return;
                	}
                	else if((sourcePlaylist != null) && ((resources = getResources()) != null)) {
                    	// Stored in the field before expand runs, so onStartCommand or onDestroy
                    	// can cancel it mid-expansion.
                    	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    	if(playlistExpander != null) {
                    		String[] files = resources.getStringArray(filesResId);
                    		String[] titles = resources.getStringArray(titlesResId);
                    		String[] descriptions = resources.getStringArray(descriptionsResId);
                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
                    		Playlist.PlaylistExpander expander = playlistExpander;
                    		// The constructor takes only id and title, so the remaining metadata
                    		// is copied onto the expander before it builds the new playlist.
                    		expander.creator = sourcePlaylist.creator;
                    		expander.info = sourcePlaylist.info;
                    		expander.annotation = sourcePlaylist.annotation;
                    		expander.image = sourcePlaylist.image;
                    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    	}
                	}
                	// Checked before the result, so a cancel during expand wins over a playlist
                	// that was still built.
                	if((playlistExpander != null) && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null,sourcePlaylistId);
                	}
                	else if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                    	if(playlist != null) {
                    		Intent intent = new Intent();
                    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		intent.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = playlist;
                    		intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    		sendBroadcast(intent);
                    	}
                    	// Saving runs after the EXPANDED broadcast, so savePlaylist's SAVING and
                    	// SAVED (or ERROR_SAVING) statuses replace EXPANDED.
                    	if(saveAfterExpanding) {
                    		this.savePlaylist(playlist,filename);
                    	}
                	}                	
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null,sourcePlaylistId);                		
                	}
                }
                else {
                	// With no current playlist to expand, the error broadcast carries neither a
                	// filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);                		
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	/*
            	 * 	Save playlist
            	 */
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist checks both arguments, so a null currentPlaylist or a missing
            	// filename ends as ERROR_SAVING.
            	savePlaylist(currentPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
            	/*
            	 * 	Cancelling is handled in onStartCommand().
            	 */            	
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		// The worker handles queued intents one at a time and may still be busy with the request
		// being cancelled, so a cancel takes effect here on the main thread. It is then passed to
		// super like any other intent.
		if((aIntent != null) && ACTION_CANCEL.equals(aIntent.getAction())) {
			this.cancelled = true;
        	if(playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } 
            if(playlistExpander != null) {
            	playlistExpander.cancel();
            }
			this.stopSelf();
		}
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}
	
	/**
	 * Loads a playlist from the given file. Returns null if the file is missing,
	 * could not be read, or is older than aMaxAgeMillis (a value of zero or less
	 * accepts any age).
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// now is taken before load runs, so the age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,aFilename);
				// A cancel without a failure falls through both branches. That leaves the status
				// at LOADING and returns null, which the caller's cancel check then handles.
				if( ( ! playlistLoader.isCancelled() ) && ( ! playlistLoader.hasFailed()) ) {
					long age = now - playlistLoader.timestamp;
					// With the default limit of 86400000, a timestamp two hours old gives an age
					// of 7200000 and is read as FRESH. One 25 hours old gives 90000000 and becomes
					// STALE with a null result. A timestamp after now makes the age negative,
					// which is also STALE unless the limit is zero or less.
					if((aMaxAgeMillis <= 0) || ((age >= 0) && (age <= aMaxAgeMillis))) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component and after the
	 * service has stopped; it returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((settings != null) && settings.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	/**
	 * Wraps the playlist in a new loader held in playlistLoader, so a cancel from onStartCommand
	 * can reach it. The SAVED broadcast is sent only after save returns without an IOException.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if((aPlaylist != null) && (aFilename != null) && ( ! "".equals(aFilename))) {
	    	setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
    		if(playlistLoader != null) {
				try {
		    		playlistLoader.save(this,aFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio197501_PlaylistManager.EXTRA_FILENAME,aFilename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFilename,null);
				}
    		}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename,null);
		}
	}
	
	/**
	 * Sets the in-memory status first, then persists it with commit, which writes synchronously,
	 * so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(PREF_STATUS, aStatus.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Receivers tell the kind of failure apart by EXTRA_STATUS, which callers set just before
	 * calling this; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio197501_PlaylistManager.EXTRA_STATUS,status.name());
		if(aFilename != null) {
			intent.putExtra(Audio197501_PlaylistManager.EXTRA_FILENAME,aFilename);
		}
		if(aPlaylistId != null) {
			intent.putExtra(Audio197501_PlaylistManager.EXTRA_PLAYLIST_ID,aPlaylistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper aContext) {
		return getStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		// EXPANDING also counts as saving; an expand request with saveAfterExpanding goes on to
		// savePlaylist.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
}
