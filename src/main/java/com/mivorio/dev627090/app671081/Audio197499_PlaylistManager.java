/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job by
 * intent action and reporting each outcome in a broadcast. The current playlist is a static field:
 * LOAD and EXPAND replace it on success, while SAVE and EXPAND read it. Every status change goes
 * through setStatus, which keeps it in a volatile field and also commits it to SharedPreferences,
 * so the static query methods can read progress from any Context without a service instance. A
 * CANCEL intent is handled in onStartCommand on the main thread by setting a flag and cancelling
 * the current loader or expander. The worker checks for that after its step returns.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio197499_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives one service instance; written on the worker thread by LOAD and
	 * EXPAND, read by SAVE, EXPAND and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The loader and expander in flight, volatile because onStartCommand and onDestroy cancel them
	 * from the main thread while the worker uses them; each load and each save replaces the
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared in this class; stopSelf follows it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	public Audio197499_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio197499_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. A cancel leaves the status unchanged; a failure sets ERROR_LOADING. A
	 * maxAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		
		// A fresh loader per call, published in the field so a CANCEL arriving while load() runs
		// can mark this one cancelled.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long startTimeInMilliSeconds = System.currentTimeMillis();
				loader.load(
						this, 
						filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start time against loader.timestamp; with the
					// default maxAge of 86,400,000 ms, an age of 90,000,000 is stale, and a
					// negative age (timestamp after start) is stale too.
					long ageInMilliSeconds = startTimeInMilliSeconds - loader.timestamp;
					if(maxAgeInMilliSeconds > 0 && (ageInMilliSeconds < 0 || ageInMilliSeconds > maxAgeInMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {				
						//Read the file
						playlist = loader.read(this);
						// FRESH is set only after read returns; if read throws IOException, the
						// catch sets ERROR_LOADING instead and the result stays null.
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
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
	 * Reads the value setStatus wrote under the same preferences name and key; returns UNKNOWN
	 * when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(
						"com.mivorio.dev627090.app671081.Audio197499.PlaylistManager", 
						Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			//use the default if unable to read the status
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
	 * before that error tail, and an IOException from save also reaches the tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field while status is SAVING, which is what makes
			// onDestroy leave a running save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(
							Audio197499_PlaylistManager.this, 
							filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
					Audio197499_PlaylistManager.this.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is in place before any broadcast that
	 * follows; the query methods read this persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = 
				Audio197499_PlaylistManager.this.getSharedPreferences(
						"com.mivorio.dev627090.app671081.Audio197499.PlaylistManager", 
						Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		Audio197499_PlaylistManager.this.sendBroadcast(intent);		
	}
	
	/**
	 * This and the two checks below read the persisted status, so the value is whatever setStatus
	 * last wrote, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
				status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
				status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled by setting its state directly.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: sets LOADING, then ends in PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error
			// broadcast.
			if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms, one day; a caller can pass zero or less to turn off the age check
				// in loadPlaylistFile.
				long defaultFileAgeInMilliSeconds = 60 * 60 * 24 * 1000; //1 day old
				final long maxFileAgeInMilliSeconds = 
						intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultFileAgeInMilliSeconds );
						 
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxFileAgeInMilliSeconds);
						
					// A cancel from any source is reported as CANCELLED_LOADING even if a playlist
					// was read, and then currentPlaylist is not replaced.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist; FRESH was already set
								// in loadPlaylistFile.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
								
								Audio197499_PlaylistManager.this.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", filename);
							
							Audio197499_PlaylistManager.this.sendBroadcast(broadcastIntent);
						}
					}
				}
				
				
			} else if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND: uses the current playlist as the pattern for id, title, creator,
				// annotation, info and image, and builds tracks from four string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist patternPlaylist = currentPlaylist;
				if(patternPlaylist != null)  {
					final String baseName = patternPlaylist.id;
					// All four IDs must name string-array resources; with the default 0,
					// getStringArray throws Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test and is
					// then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					if(cancelled) {
						// Reported once below, together with a cancelled expander.
					} else {
						if(patternPlaylist != null) {
							android.content.res.Resources resources = this.getResources();
							if(resources != null) {
								// Published in the field before expand runs so a CANCEL can call
								// cancel() on it mid-expansion.
								expander = new Playlist.PlaylistExpander(patternPlaylist.id, patternPlaylist.title);
								if(expander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									
									expander.creator = patternPlaylist.creator;
									expander.annotation = patternPlaylist.annotation;
									expander.info = patternPlaylist.info;
									expander.image = patternPlaylist.image;
									expandedPlaylist = expander.expand(
											filesArray, 
											titlesArray,
											descriptionsArray,
											trackTypesArray
										).build();
								}
							}
						}
					}
					
					// One report covers both the flag and a cancelled expander; baseName is the
					// pattern playlist's id.
					if(cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseName);
					} else {
						if(expandedPlaylist != null) {
							// EXPANDED is set before the broadcast; an optional save after it
							// moves the persisted status on to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								
								Audio197499_PlaylistManager.this.sendBroadcast(broadcastIntent);
							}
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseName);
						}
					}
				} else {
					// No current playlist to expand from, so the error broadcast carries only the
					// status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; a null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);				
			} else if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy. The intent is still passed to super, and onHandleIntent takes no
		// action for it.
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197499.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(loader != null) {
					// The loader is cancelled by setting its state directly; loadPlaylistFile and
					// the LOAD branch then see isCancelled().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
