/*
 * Runs playlist load, expand and save requests from intents one at a time on the IntentService
 * worker thread, keeping the working playlist in a static field that the rest of the package reads
 * and replaces. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static status queries can read it from any context without a reference
 * to the service. Results go out as broadcasts: loaded, not loaded, expanded, saved or error. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can stop a loader or
 * expander while onHandleIntent is still busy with an earlier intent.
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

public class Audio197500_PlaylistManager extends IntentService {

	/**
	 * Static so that a playlist loaded or expanded here survives this service instance and can be
	 * read or set by other classes in the package; null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Name of the SharedPreferences file holding the persisted status under the key "STATUS".
	 */
	private static final String AppPrefsName = "com.mivorio.dev627090.app671081.Audio197500." + "PlaylistManager";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	public Audio197500_PlaylistManager() {
		super("Audio197500_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so tearing the service down does not abandon a file half
		// written; a load or expansion is marked cancelled instead.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough. A maxAgeInMillisecs of zero or
	 * less turns the age check off. With the default of 86400000 ms, a file whose timestamp is
	 * 3600000 ms before the load started gives an age of 3600000, so it is FRESH; a timestamp
	 * later than now gives a negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load so the age is measured from when loading began, not from
				// when it finished.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled, the status is left as it was; if it failed,
				// ERROR_LOADING is set. Either way null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageInMillisecs = nowMillisecs - loader.timestamp;
					if ((maxAgeInMillisecs <= 0) || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status last persisted by setStatus, falling back to UNKNOWN when none is stored.
	 * valueOf throws IllegalArgumentException if the stored text is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(AppPrefsName, Context.MODE_PRIVATE);

		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", statusName);
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast. On success PLAYLIST_SAVED is broadcast with the filename and the
	 * method returns early, so the error path below runs only when the save did not complete.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					
					intent.setAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
					
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME", filename);

					sendBroadcast(intent);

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
	 * commit writes synchronously, so a status query made right after this call from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(AppPrefsName, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager" + ".broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD: without a usable filename the request ends at once with ERROR_LOADING.
			// Otherwise the playlist is loaded and one broadcast follows: an error if a cancel was
			// seen, NOT_LOADED if nothing came back, or LOADED.
			if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager".concat(".action.LOAD").equals(action)) {
				// "Load Playlist"
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME");

				// Defaults to 86400000 ms, one day, when the intent carries no maximum age.
				final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 86400000l);

				Playlist playlist = null;
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist == null) {

						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");

						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING.
						notLoadedIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.STATUS", status.name());

						notLoadedIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME", filename);

						sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) {

							Intent loadedIntent = new Intent();

							loadedIntent.setAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");

							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// that read it see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME", filename);

							sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager".concat(".action.EXPAND").equals(action)) {

				// "Expand Playlist"
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String id = playlist.id;

					// The resource ids default to 0 when absent; getStringArray then throws
					// Resources.NotFoundException, since no resource has id 0.
					final int filesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILES_RES_ID", 0);

					final int titlesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.TITLES_RES_ID", 0);

					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);

					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME");

					boolean saveAfterExpanding = false;
					// Saving is requested only when the filename is not the empty string; a null
					// filename still reads the flag, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist != null) {


						Resources resources = this.getResources();

						if (resources != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResID);

								String[] titles = resources.getStringArray(titlesResID);

								String[] descriptions = resources.getStringArray(descriptionsResID);

								String[] trackTypes = resources.getStringArray(trackTypesResID);

								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}

					}

					// An expander cancelled from onStartCommand during expand takes priority over
					// a built result.
					if ((expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					}
					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();

							expandedIntent.setAction("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");

							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(expandedIntent);
						}

						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is not what the status query reports
						// afterwards.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);

					}

				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager".concat(".action.SAVE").equals(action)) {
				// "Save Playlist"
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded, the null playlist makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager" + ".extra.FILENAME"));
			}
			else if ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager".concat(".action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread, ahead of the worker queue, so the flag and the cancel calls
		// reach work already under way. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent does nothing with it.
		if ((intent != null) && ("com.mivorio.dev627090.app671081.Audio197500.PlaylistManager".concat(".action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
