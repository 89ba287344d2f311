/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeping the result in a static playlist that the rest of the app reads through
 * getLoadedPlaylist. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through readStatus and its helpers without a service instance.
 * Outcomes are announced as broadcasts carrying filename, status or playlist-id extras. CANCEL is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks after
 * loading or expanding. EXPAND works on whatever playlist is currently loaded, so it depends on an
 * earlier LOAD or a call to setLoadedPlaylist.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197517_PlaylistManager extends IntentService
{
	/**
	 * private static Playlist object, so that 
	 * there can only be one loaded Playlist at a time.  
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;	
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a CANCEL request in onStartCommand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	public Audio197517_PlaylistManager()
	{
		super("Audio197517_PlaylistManager");
	}
	
	/**
	 * Returns the parsed playlist only when the load succeeds and is fresh enough. On
	 * cancellation, failure, staleness or an exception it returns null and sets the matching
	 * status, except that a cancelled load leaves the caller's status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
			    // The time is taken before the load, so age is measured from when the request
			    // started.
			    long currentTimeMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled()) {
					if (!this.playlistLoader.hasFailed()) {
					    long ageInMillis = (currentTimeMillis - this.playlistLoader.timestamp);
					    // A maxAge of zero or less turns the check off, and a negative age,
					    // meaning a timestamp in the future, counts as stale; for example, with
					    // the one-day default of 86,400,000 ms, a file saved 90,000,000 ms earlier
					    // is STALE and nothing is read.
					    if (maxAgeInMillis <= 0L || (ageInMillis >= 0L && ageInMillis <= maxAgeInMillis)) {
    						playlist = this.playlistLoader.read(this);
    						setStatus(PlaylistStatus.FRESH);						    
					    } else {
					        setStatus(PlaylistStatus.STALE);					        
					    }
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast, whose
	 * filename may be null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING); 
	    broadcastError(filename, null);
		return;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously on the calling thread, so readStatus in other components
		// sees the new value as soon as this returns.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String triedFilename, String expandingPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", this.status.name());
		if (triedFilename != null) {
	  	  	intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", triedFilename);
		}
		if (expandingPlaylistId != null) {
	  	  	intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
		}
  	  	sendBroadcast(intent);		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Enum.valueOf needs the stored string to match
	 * a constant name exactly, so renaming PlaylistStatus constants breaks values saved by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * It reads the persisted status rather than the instance field, so it reflects the last status
	 * any instance wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
	    PlaylistStatus status = readStatus(cw);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
	    return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not cancelled, so an in-progress save runs to completion;
		// the expander is cancelled in any status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();	
			}
		}		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic. So, if
	 * this code takes a long time, it will hold up other requests to the same 
	 * IntentService, but it will not hold up anything else. Note that the 
	 * service stops itself when it runs out of work.
	 * @param intent The intent that was used to start this IntentService.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.LOAD".equals(action)) {
				String playlistFilename;
				long maxAgeMillis;
				// LOADING is stored before the filename is checked, so a missing filename still
				// moves the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					// The loader, the expander or the service flag can each mark the request
					// cancelled, and any one of them turns the result into CANCELLED_LOADING even
					// when a playlist was read.
					if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
							&& (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The static is replaced before the broadcast, so receivers can fetch
			                // the new playlist through getLoadedPlaylist.
			                Audio197517_PlaylistManager.loadedPlaylist = loadedPlaylist;
							if (Audio197517_PlaylistManager.loadedPlaylist != null) {
				                broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(broadcastIntent);						
							}
						} else {
							Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // When nothing was loaded, the status is STALE, NOT_FOUND or
			                // ERROR_LOADING, which also covers a loader that reported an error
			                // without throwing.
			                broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", this.status.name());
			                broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", playlistFilename);
			                sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			    broadcastError(playlistFilename, null);	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
    			    broadcastError(playlistFilename, null);
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.EXPAND".equals(action)) {		                
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// The four resource-ID extras must name string-array resources, because each
					// one is passed to getStringArray.
					int expFiles = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
					int expTitles = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
					int expDesc = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int expTrackTypes = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// A missing filename passes this empty-string check, so with the flag set,
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before expansion began ends the request here, so no
					// expansion or save runs.
					if (!this.cancelled) {
						if (playlistToExpand != null) {
							Resources resources = this.getResources();
			                if (resources != null) {
			                    this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title); 
			                    if (this.playlistExpander != null) {
	                                String[] files = resources.getStringArray(expFiles);
	                                String[] titles = resources.getStringArray(expTitles);
	                                String[] desc = resources.getStringArray(expDesc);
	                                String[] types = resources.getStringArray(expTrackTypes);
					                this.playlistExpander.annotation = playlistToExpand.annotation;
					                this.playlistExpander.image = playlistToExpand.image;
					                this.playlistExpander.creator = playlistToExpand.creator;
					                this.playlistExpander.info = playlistToExpand.info;			                               
					                expandedPlaylist = this.playlistExpander.expand(files, titles, desc, types).build();
			                    }
			                }
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					// Cancellation is checked first, so a cancelled expansion is not published
					// even if build returned a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Audio197517_PlaylistManager.loadedPlaylist = expandedPlaylist;
						if (Audio197517_PlaylistManager.loadedPlaylist != null) {
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);			        
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
					}
				} else {
					// There is no loaded playlist to expand, so the error broadcast carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// Whatever playlist is currently loaded gets saved, and a null one leads to
				// ERROR_SAVING.
				savePlaylist(Audio197517_PlaylistManager.loadedPlaylist, filename);
			} else if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Requests reach this method on the main thread before they are queued, so CANCEL takes effect
	 * on the running request at once instead of waiting behind it. The CANCEL intent is still
	 * passed to super, so it is queued and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
