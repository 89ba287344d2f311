/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and keeps the resulting playlist in a static field that other components read through
 * getCurrentPlaylist. Each step records a status in a volatile field and also in private
 * SharedPreferences under "STATUS", so the static readStatus helpers can query progress from any
 * context. Results are announced by broadcasts that carry the filename, the playlist id or the
 * status name. A CANCEL intent is caught in onStartCommand on the main thread, before it is
 * queued, and flags the running loader or expander.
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

public class Audio197502_PlaylistManager extends IntentService {	
	/**
	 * Shared across service instances and replaced only after a successful load or expand, so
	 * receivers of those broadcasts can read it.
	 */
	private static Playlist currentPlaylist 	= null;	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns the playlist only when the stored copy is fresh enough; otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader leaves the status
	 * unchanged and returns null, and the caller detects the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	    		// The clock is read before loading, so age is measured from when the request
	    		// started, not after a slow read.
	    		long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
	                long age = (now - loader.timestamp);
					// A maxAgeMillis of zero or below turns the age check off, and a negative age
					// (timestamp later than now) counts as stale. Example: with maxAge 86,400,000
					// and a file written 90,000,000 ms ago, the status is STALE and null is
					// returned.
					if ((maxAgeMillis > 0)&&((age < 0)||(age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);							
						setStatus(PlaylistStatus.FRESH);
					}					
				} else if (!loader.isCancelled()) {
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
	 * Uses the same preferences file as setStatus and returns UNKNOWN when no status has been
	 * written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stored_status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			stored_status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		return stored_status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast naming the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {		
			try {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);				
				if (loader != null) {
					loader.save(this, filename);
					
					// PLAYLIST_SAVED is sent only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);					
					sendBroadcast(broadcastIntent);
					
					error = false;
				} else {
					return;
				}
								
			} catch (IOException e) {
				e.printStackTrace();				
			}			
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}

	
	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager", Context.MODE_PRIVATE);		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {			
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must be called first for the right error
	 * to be reported.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so callers need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.LOADING) || (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.SAVING) || (readStatus(context) == PlaylistStatus.EXPANDING); }
		
	public Audio197502_PlaylistManager() {
		super("Audio197502_PlaylistManager");
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file write can finish; an
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)&&(loader.isPending()||loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}		
		if ((expander != null)&&(expander.isPending()||expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null)
			return;
		
		Playlist playlist;
		
		String action = intent.getAction();
		if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
			// The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
	        // A missing filename fails at once, before any loader is created.
	        if ((filename == null)||("".equals(filename))) {	        	
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	return;
	        }

        	playlist = loadPlaylist(filename, maxAgeMillis);
        	
        	// This is checked after loading returns. The CANCEL flag, a cancelled loader, or a
        	// cancelled expander still held in the field turns any result into CANCELLED_LOADING
        	// and leaves currentPlaylist unchanged.
        	if ((cancelled)||((loader != null)&&(loader.isCancelled()))||((expander != null)&&(expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
		    	return;
			}    			
        	
        	if (playlist != null) {
        		if (playlist != null) {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_LOADED");
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Assigned before sending, so receivers that call getCurrentPlaylist see the
        			// new playlist.
        			currentPlaylist = playlist;
        			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
        			sendBroadcast(broadcastIntent);        		
        		}    		
        	} else {
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
    			// can tell why nothing was loaded.
    			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
    			broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(broadcastIntent);
        	}
		} else 
		if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded_playlist = null;
			
			// Expansion starts from the current playlist; if there is none, the result is
			// ERROR_EXPANDING with no id.
			Playlist playlist_to_expand = currentPlaylist;
			if (playlist_to_expand != null) {
				// Kept so that error broadcasts name the playlist that was being expanded.
				String original_playlist_id = playlist_to_expand.id;
				
				// Four parallel string-array resources describe the tracks that are passed to
				// expand.
				final int files_res_id 	= intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descr_res_id 	= intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int types_res_id 	= intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename 	= intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// Saving happens only when the extra asks for it and the filename is not the empty
				// string.
				boolean save 			= !"".equals(filename)&&intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
				if (!cancelled) {
					if (playlist_to_expand != null) {						
						Resources resources = getResources();						
						if (resources != null) {				
							expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);								
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descr = resources.getStringArray(descr_res_id);
								String[] types = resources.getStringArray(types_res_id);								
								// Copying these makes the expanded playlist keep the original's
								// creator, annotation, info and image.
								expander.creator = playlist_to_expand.creator;
								expander.annotation = playlist_to_expand.annotation;
								expander.info = playlist_to_expand.info;
								expander.image = playlist_to_expand.image;
								expanded_playlist = expander.expand(files, titles, descr, types).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_to_expand.id);
					return;
				}
				// A CANCEL that arrives while expand runs marks the expander cancelled, so its
				// result is dropped and CANCELLED_EXPANDING is reported.
				if ((expander == null)||(!expander.isCancelled())) {				
					if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);					
						if (expanded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, which carries the
							// new playlist's id.
							currentPlaylist = expanded_playlist;
							broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							sendBroadcast(broadcastIntent);        		
						}						
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (save) savePlaylist(expanded_playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, original_playlist_id);					
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original_playlist_id);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	
			}
		} else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while an earlier intent is still in onHandleIntent, so
		// CANCEL takes effect at once. The intent is still passed on and queued, and
		// onHandleIntent then does nothing with it.
		if ((intent != null)&&("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
	    	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander != null) expander.cancel();
	    	stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
