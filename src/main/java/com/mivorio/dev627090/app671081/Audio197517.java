/*
 * Shows one fixed playlist of audio tracks as a list with playback controls and keeps that list in
 * step with a bound playback service and a bound download cache service. On create, the playlist
 * is either built directly from resource arrays or requested from Audio197517_PlaylistManager,
 * whose replies arrive as broadcasts to PlaylistManagerReceiver and whose playlist is handed over
 * through that manager's static loaded-playlist slot. onStart binds the playback service and
 * registers the receivers; onStop saves, unbinds and unregisters them, so every receiver callback
 * assumes the activity is started. AudioServiceReceiver and the once-a-second seekUpdater turn
 * service broadcasts and positions into seek bar, time, title and play/pause updates. Shuffle and
 * repeat modes are persisted in a shared preferences file and pushed into both the local and the
 * service playlist, while context-menu actions run ringtone permission flows, sharing, downloads
 * and track-info dialogs.
 */
package com.mivorio.dev627090.app671081;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button, and it receives row taps and
 * per-row context-menu creation from PlaylistAdapter, so each of those paths ends in the handlers
 * further down this class.
 */
public class Audio197517 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Background pass over the activity's playlist that reconciles each track's cache record with
	 * what is on disk and with the playback service's state, returning a Boolean that tells
	 * onPostExecute whether the list must be redrawn. The outer activity field must be assigned
	 * before execute, because doInBackground reads it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Back reference read on the worker thread; it has to be set by whoever creates the task
		 * before the task runs.
		 */
		Audio197517 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true only when a cache record is changed, so an unchanged playlist costs no
			// adapter redraw.
			boolean updateRequired = false;
			if (this.activity.playlist != null
					&& this.activity.audioCacheService != null) {
				// Both settings are read once per run, so every item in this pass is judged
				// against the same pair of values.
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// Only when the activity's playlist matches the service's playlist is the
					// service's current item meaningful for these rows; otherwise an empty item is
					// used as the comparison target for isSameAs.
					boolean isCurrentPlaylist = this.activity.playlist
							.matches(this.activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = this.activity.playlist.size();
					int i = 0;
					// isCancelled is checked before every item so that cancel(true) from onStop
					// ends a long pass at the next item.
					while (i < count) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String assetPath = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (this.activity.audioCacheService
									.hasItem(assetPath)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(assetPath);
								// A record flagged as downloaded is cleared when caching is
								// switched off or its file has vanished; for example caching on
								// but the cached file deleted gives cacheFileExists false, so
								// setDownloaded(false) runs and a redraw is requested.
								if (cacheItem.downloaded
										&& !(cacheEnabled && this.activity.cacheFileExists(assetPath))) {
									this.activity.audioCacheService
											.setDownloaded(assetPath,
													false);
									updateRequired = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued item is started only if it is
								// downloadable and not a live stream; this start does not set
								// updateRequired, so the row changes only on a later update.
								if (autoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										this.activity.audioCacheService
												.download(item.uri,
														false,
														false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist
												|| !isCurrentTrack)) {
									this.activity.audioCacheService
											.setStatus(assetPath,
													CacheItem.CacheState.STOPPED);
									updateRequired = true;
								}
							}
							// The service's current track takes its state straight from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused,
							// and no change when stopped. This block runs even when the cache
							// service has no record for the uri.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (this.activity.audioService
										.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.audioCacheService
												.setStatus(assetPath,
														CacheItem.CacheState.STREAMING);
										updateRequired = true;
									} else {
										this.activity.audioCacheService
												.setStatus(assetPath,
														CacheItem.CacheState.PLAYING);
										updateRequired = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService
											.setStatus(assetPath,
													CacheItem.CacheState.PAUSED);
									updateRequired = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a bound playback service only the downloaded-flag check is made; no
					// playback states are touched on this path.
					int count = this.activity.playlist.size();
					int i = 0;
					while (i < count) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String cacheId = item.uri;
							if (this.activity.audioCacheService.hasItem(cacheId)
									&& this.activity.audioCacheService.getItem(cacheId).downloaded
									&& !(cacheEnabled && this.activity.cacheFileExists(cacheId))) {
								this.activity.audioCacheService
										.setDownloaded(cacheId,
												false);
								updateRequired = true;
							}
						}
						i++;
					}
				}
			}
			// The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(updateRequired);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The redraw is skipped when the task was cancelled, nothing changed or the list view
			// is gone; doInBackground returns a non-null Boolean, so the unboxing of changed is
			// covered.
			if (!isCancelled() && changed &&
					this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns broadcasts from the playback service into control updates. Every action is ignored
	 * unless this activity's playlist is the one loaded in the service, so playback of another
	 * playlist never drives this screen's seek bar, buttons or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio197517.this.isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other string, including a missing extra.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Paused: the play button returns and the current time label starts
						// blinking through blinkTimer.
						case Paused:
							Audio197517.this.updatePlayButtons(false);
							if (Audio197517.this.blinkTimer != null) {
								Audio197517.this.blinkTimer.start();
								break;
							}
							break;
						// Preparing: the title is taken from the service, the pause button shows,
						// blinking stops with the label forced visible, and seek bar and time are
						// reset to zero before the new track reports positions.
						case Preparing:
							if (Audio197517.this.audioService != null) {
								Audio197517.this.setTrackTitle(Audio197517.this.audioService.getNowPlayingText());
							}
							Audio197517.this.updatePlayButtons(true);
							if (Audio197517.this.blinkTimer != null &&
									Audio197517.this.currentTimeView != null) {
								Audio197517.this.blinkTimer.stop();
								Audio197517.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio197517.this.seekBar != null) {
								Audio197517.this.seekBar.setProgress(0);
							}
							Audio197517.this.setCurrentTime("0:00");
							break;
						// Playing: updateSeekBar reads duration and position and schedules
						// seekUpdater, then blinking stops so the label stays visible.
						case Playing:
							Audio197517.this.updateSeekBar();
							Audio197517.this.updatePlayButtons(true);
							if (Audio197517.this.blinkTimer != null &&
									Audio197517.this.currentTimeView != null) {
								Audio197517.this.blinkTimer.stop();
								Audio197517.this.currentTimeView.setVisibility(View.VISIBLE);
								break;
							}
							break;
						// Stopped: onStop sets seekBar to null, so it is looked up again before
						// being reset. The title is cleared unless it already shows the no_track
						// text.
						case Stopped:
							if (Audio197517.this.seekBar == null) {
								Audio197517.this.seekBar = (SeekBar) Audio197517.this.findViewById(R.id.seekbar);
							}
							if (Audio197517.this.seekBar != null) {
								Audio197517.this.seekBar.setProgress(0);
							}
							Audio197517.this.setCurrentTime("0:00");
							Audio197517.this.updatePlayButtons(false);
							if (Audio197517.this.blinkTimer != null &&
									Audio197517.this.currentTimeView != null) {
								Audio197517.this.blinkTimer.stop();
								Audio197517.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio197517.this.statusText != null &&
									!Audio197517.this.statusText.equals(Audio197517.this.getString(R.string.no_track))) {
								Audio197517.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Any state change redraws the whole list so per-row play indicators follow
					// the new state; recyclerView is assigned in onCreate and is used here without
					// a null check.
					RecyclerView.Adapter adapter = Audio197517.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio197517.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						Audio197517.this.seekBar.setProgress(position);
						Audio197517.this.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = Audio197517.this.getString(R.string.no_track);
					} else if (Audio197517.this.audioService != null
							&& Audio197517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							Audio197517.this.statusText != null
							&& !Audio197517.this.statusText.equals(Audio197517.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
					Audio197517.this.setTrackTitle(nowPlaying);
				} else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio197517.this.setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Handles replies from Audio197517_PlaylistManager for load, expand, save and error. The
	 * playlist itself never travels in the intent; it is read from the manager's static
	 * loaded-playlist slot, which this activity also fills before save and expand requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Despite its name, isPlaying is true when the service has no playlist or its
				// playlist matches the current one, meaning the service should be switched to the
				// newly loaded playlist.
				boolean isPlaying;
				if (Audio197517.this.audioService == null) {
					isPlaying = false;
				} else if (Audio197517.this.audioService.getPlaylist() == null
						|| Audio197517.this.audioService.getPlaylist().matches(Audio197517.this.playlist)) {
					isPlaying = true;
				} else {
					isPlaying = false;
				}
				// Modes are read from preferences before the playlist is replaced, so the user's
				// stored choice overrides whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = Audio197517.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio197517.this.getShuffleMode();
				Playlist retrievedPlaylist = Audio197517_PlaylistManager.getLoadedPlaylist();
				if (retrievedPlaylist != null) {
					Audio197517.this.playlist = retrievedPlaylist;
					Audio197517.this.playlist.repeatMode = repeatMode;
					Audio197517.this.playlist.shuffleMode = shuffleMode;
					// Order matters: syncing with the service first carries over the current track
					// index and playback state, then the list, indicators and saved file reflect
					// the synced playlist.
					Audio197517.this.syncPlaylistWithService(Audio197517.this.playlist);
					Audio197517.this.refreshList();
					Audio197517.this.updateShuffleIndicator(Audio197517.this.getShuffleMode());
					Audio197517.this.updateRepeatIndicator(Audio197517.this.getRepeatMode());
					Audio197517.this.savePlaylist();
					// Hands the same playlist to the service again with start index 0; when the
					// service is bound, syncPlaylistWithService has usually done this already.
					if (isPlaying) {
						Audio197517.this.audioService.setPlaylist(Audio197517.this.playlist);
						Audio197517.this.audioService.startIndex = 0;
					}
					Audio197517.this.updateSeekBar();
					if (Audio197517.this.audioService != null && Audio197517.this
							.isCurrentPlaylistPlaying()
							&& Audio197517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio197517.this.blinkTimer != null) {
							Audio197517.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio197517.this.expandPlaylist();
			} else if ("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying;
				if (Audio197517.this.audioService == null) {
					wasPlaying = false;
				} else if (Audio197517.this.audioService.getPlaylist() == null
						|| Audio197517.this.audioService.getPlaylist().matches(Audio197517.this.playlist)) {
					wasPlaying = true;
				} else {
					wasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Audio197517.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio197517.this.getShuffleMode();
				Playlist expandedPlaylist = Audio197517_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					Audio197517.this.playlist = expandedPlaylist;
					Audio197517.this.playlist.repeatMode = repeatMode;
					Audio197517.this.playlist.shuffleMode = shuffleMode;
					Audio197517.this.syncPlaylistWithService(Audio197517.this.playlist);
					Audio197517.this.refreshList();
					Audio197517.this.updateShuffleIndicator(Audio197517.this.getShuffleMode());
					Audio197517.this.updateRepeatIndicator(Audio197517.this.getRepeatMode());
					if (wasPlaying) {
						Audio197517.this.audioService.setPlaylist(Audio197517.this.playlist);
						Audio197517.this.audioService.startIndex = 0;
					}
				}
				Audio197517.this.hideRefreshProgress();
			} else if (!"com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							Audio197517.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;
	/**
	 * Set when the cache service connects and null until then; the context-menu actions fall back
	 * to sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Cancelled and cleared in onStop so a pass never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Together with bindingRequested, decides whether onStart binds and whether onStop unbinds; it
	 * is cleared on disconnect and in onStop.
	 */
	private boolean audioServiceBound;
	/**
	 * Service instance obtained from the binder in audioServiceConnection; set to null in
	 * onDestroy, and most callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	private ServiceConnection audioServiceConnection;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The trackInfo fields hold the text shown in the track info dialog; showTrackInfo fills them,
	 * onPrepareDialog renders them, and they are saved and restored across recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirror of the title text, updated by setTrackTitle even when the view is missing, so it
	 * survives in saved state and can be compared with the no_track string.
	 */
	private String statusText;
	/**
	 * True from the moment bindService is called until onStop, so onStart does not bind a second
	 * time while the connection is still pending.
	 */
	private boolean bindingRequested;
	/**
	 * Label resource id used for the share fallback text; looked up once in onCreate while still
	 * -1.
	 */
	int appNameId;
	private Toast toast;
	/**
	 * The activity's playlist; after the service connects with a matching playlist this field
	 * points to the service's own instance, so changes to one are seen by the other.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType;
	/**
	 * pendingRequest and pendingIndex carry a ringtone request across the asynchronous permission
	 * dialogs: request code 1 is ringtone, 2 notification, 3 alarm, and the index is the playlist
	 * track.
	 */
	private int pendingRequest;
	private int pendingIndex;
	/**
	 * Whether the refresh menu item is kept; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was wanted before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection plays track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	private AudioCacheLoader cacheLoader;
	/**
	 * activeColor and inactiveColor tint the controls; applyToolbarColors sets both from the
	 * toolbar theme or swatch, and the indicators use inactive for off modes.
	 */
	private int activeColor;
	private int inactiveColor;
	private int toolbarColor;
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareMenuItem;
	boolean showingTrackInfo;
	/**
	 * Flipped on every blink tick so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor and used to post dialog work from track info callbacks.
	 */
	private final Handler handler;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	/**
	 * Uri compared by isNewBadHtml; a live stream whose uri equals it gets empty metadata instead
	 * of a new fetch. Kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched; saved in instance state so a recreated activity still
	 * knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info or metadata task, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private int lastRotation;
	String trackInfoTitle;
	String trackInfoYear;
	private boolean retainingInstance;
	/**
	 * Drives the blinking of the time label while paused; started and stopped by the receivers and
	 * the service connection.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * Self-rescheduling position poller, posted on the seek bar by updateSeekBar.
	 */
	private Runnable seekUpdater;

	/**
	 * -1 in appNameId, pendingRequest, pendingIndex and lastRotation means not yet known or
	 * nothing pending.
	 */
	public Audio197517() {
		this.appNameId = -1;
		this.audioServiceBound = false;
		this.bindingRequested = false;
		this.pendingRequest = -1;
		this.pendingIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		// Both colors are replaced by applyToolbarColors at the end of onCreate and again when the
		// toolbar swatch is ready.
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.showRingtoneOption = true;
		this.showNotificationOption = true;
		this.showAlarmOption = true;
		this.showShareOption = true;
		this.showShareMenuItem = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		// On connect, the service's playlist decides what happens: an empty or missing one
		// receives this activity's playlist without autoplay; a matching one is adopted so both
		// sides share one object and the adapter is pointed at it; a different one is left
		// untouched. Seek bar, blink state and mode indicators are refreshed either way.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder must be a ServiceBinder; the service instance is read from its
				// serviceReference.
				Audio197517.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				Audio197517.this.audioServiceBound = true;
				Audio197517.this.updateSeekBar();
				if (Audio197517.this.isCurrentPlaylistPlaying() && Audio197517.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (Audio197517.this.blinkTimer != null) {
						Audio197517.this.blinkTimer.start();
					}
				}
				if (Audio197517.this.playlist != null && Audio197517.this.audioService != null) {
					Playlist currentPlaylist = Audio197517.this.audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						Audio197517.this.audioService.setPlaylist(Audio197517.this.playlist);
						Audio197517.this.audioService.startIndex = 0;
						Audio197517.this.audioService.setAutoPlay(false);
					} else if (Audio197517.this.playlist.matches(currentPlaylist)) {
						Audio197517.this.playlist = currentPlaylist;
						Audio197517.this.audioService.startIndex = 0;
						Audio197517.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio197517.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
					if (Audio197517.this.refreshPending) {
						Audio197517.this.playTrack(0);
						Audio197517.this.refreshPending = false;
					}
				}
				Audio197517.this.updateShuffleIndicator(Audio197517.this.getShuffleMode());
				Audio197517.this.updateRepeatIndicator(Audio197517.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio197517.this.audioServiceBound = false;
			}
		};
		// On connect, the cache service is told which cache file this activity uses before any
		// cache query is made through it.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio197517.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				Audio197517.this.cacheServiceBound = true;
				Audio197517.this.audioCacheService.selectCache("Audio197517_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio197517.this.cacheServiceBound = false;
				// A disconnect drops the cache loader as well as the bound flag.
				Audio197517.this.cacheLoader = null;
			}
		};
		// Each tick shows or hides the time label from blinkVisible and flips the flag: starting
		// false, the label turns invisible and the flag becomes true, so the next tick shows it
		// again.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				boolean nextVisible = false;
				if (Audio197517.this.currentTimeView != null) {
					if (Audio197517.this.blinkVisible) {
						Audio197517.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio197517.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					if (!Audio197517.this.blinkVisible) {
						nextVisible = true;
					}
					Audio197517.this.blinkVisible = nextVisible;
				}
			}
		});
		// Reads the service position, writes it to the seek bar and time label, and posts itself
		// again one second later only while the service is playing, so the loop ends on its own
		// after a pause or stop. A position of -1 shows the time as 0:00.
		this.seekUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio197517.this.audioService != null) {
					if (Audio197517.this.seekBar != null) {
						int position = Audio197517.this.audioService.getPosition();
						if (position != -1) {
							Audio197517.this.seekBar.setProgress(position);
							Audio197517.this.setCurrentTime(TimeFormatter.format(position));
						} else {
							Audio197517.this.seekBar.setProgress(position);
							Audio197517.this.setCurrentTime("0:00");
						}
						if (Audio197517.this.audioService.isPlaying()) {
							Audio197517.this.seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * A color of -1 means take the text color from the toolbar theme; any other value is used as
	 * is. The inactive color is then derived from the theme and the active color, and the buttons,
	 * title and time labels get the active tint while the shuffle and repeat indicators get the
	 * inactive one until their own update runs.
	 */
	private void applyToolbarColors(int color) {
		ImageView imageView;
		TextView textView;
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.activeColor = color;
		}
		// Inactive starts equal to active, so a missing toolbar theme leaves the indicators in the
		// active tint.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
							this.activeColor);
		}
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission has no runtime check, so true is returned; from
	 * API 23 Settings.System.canWrite reports whether the user granted it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * False for a null or empty uri or while the cache service is unbound; otherwise true only if
	 * the cache service's path for the uri exists on disk.
	 */
	private boolean cacheFileExists(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Puts a playlist with this activity's id and current modes, built without tracks, into the
	 * manager's static slot, then asks the manager to expand it from the four resource arrays and
	 * save it to the JSON file. The spinner is shown now, and the reply arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio197517_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio197517/playlist_671081_627090_197517";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio197517_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197517_track_files);
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197517_track_titles);
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197517_track_descriptions);
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197517_track_types);
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197517_playlist.json");
		expanderIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMsecs; the
	 * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.LOAD", null,
				this, Audio197517_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197517_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * An overall color of -1 leaves the control bar background unchanged; the text color,
	 * including -1, is forwarded to applyToolbarColors, which falls back to the theme for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int overallColor, int colorForText) {
		if (overallColor != -1) {
			this.toolbarColor = overallColor;
			LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
			if (llay != null) {
				llay.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(colorForText);
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * back to the row saved under listIndex by savePosition. When a refresh is pending and the
	 * service is bound, track 0 is played if the service is stopped, or paused on a different
	 * playlist.
	 */
	private void refreshList() {
		boolean autoPlayCurrentTrack = false;
		int scrollPosition = 0;
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist, R.layout.audio_list_row_audio197517));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				scrollPosition = sp.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(scrollPosition);
				}
			}
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist;
				Playlist currentPlaylist = this.audioService.getPlaylist();
				if (this.playlist.matches(currentPlaylist)) {
					samePlaylist = true;
				} else {
					samePlaylist = false;
				}
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					autoPlayCurrentTrack = true;
				}
				if (autoPlayCurrentTrack) {
					playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. If the service
	 * already holds this activity's playlist object, only the playback state is copied; if it
	 * holds a different, non-matching playlist, the method returns and the service keeps it.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Called before the playlists are compared; the comparison below depends on it
				// having run.
				Playlist.ensureLoaded();
				if (!currentPlaylist.equals(this.playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item is the service's
					// current item. Otherwise the current item is searched in newPlaylist, first
					// as an item and then by uri; for example an item found at index 5 sets
					// newPlaylist's current index to 5, and -1 leaves that index unchanged.
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(currentPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem externalTrack = this.audioService.getCurrentItem();
						if (externalTrack != null) {
							trackIndex = newPlaylist.indexOf(externalTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(externalTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, so the adapter
				// can draw the right play state for the new instance.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * True whenever the bound service holds a playlist that matches this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE gives false,
	 * which hides or refuses the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the playlist's current index, checks through the adapter that a track exists there,
	 * hands the playlist to the service and sends the service's play action with that index. If
	 * the service is not yet bound, the same intent is used to bind it, and the connection
	 * callback later refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem startingItem = null;
		if (listAdapter != null) {
			startingItem = listAdapter.getItem(trackIndex);
		}
		if (startingItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar take the title from the
			// service, since it only does so while this view is null.
			this.trackTitleView = null;
			if (this.audioServiceBound) {
				updateSeekBar();
				return;
			}
			this.bindingRequested = true;
			bindService(intent, this.audioServiceConnection,
					BIND_AUTO_CREATE);
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the request, because the manager
	 * reads it from there and not from the intent.
	 */
	private void savePlaylist() {
		Intent saverIntent = new Intent("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.action.SAVE", null,
				this, Audio197517_PlaylistManager.class);
		saverIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197517_playlist.json");
		Audio197517_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(saverIntent);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state name and current index; commit writes synchronously before
	 * onPause returns.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor edit = sp.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Looks the view up on first use or after onStop dropped it, and silently does nothing if the
	 * layout lacks it.
	 */
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * mode name under REPEAT_MODE, where getRepeatMode reads it back. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the local playlist when switching to SHUFFLE, then shuffles the service's playlist
	 * only when its order differs from the local one, so a service playlist already in the same
	 * order is not reshuffled. The mode is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index, a track that is not a live
	 * stream and, for the ringtone type only, a phone-capable device; each failed check shows its
	 * own toast. When all pass, the item, playlist folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type) {
		boolean externalStorageAvailable = false;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			externalStorageAvailable = true;
		}
		if (externalStorageAvailable) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (type != RingtoneManager.TYPE_RINGTONE || isPhoneCapable()) {
						Intent ringtoneServiceIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneServiceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneServiceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneServiceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneServiceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Stores request and index before anything else so they survive the asynchronous permission
	 * dialogs. Without the storage permission, the rationale dialog or the system request runs and
	 * the answer comes back in onRequestPermissionsResult with requestCode as its code. With it,
	 * codes 1, 2 and 3 map to the ringtone, notification and alarm types and the pending values
	 * are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRequest = requestCode;
		this.pendingIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive answer requests the permission with the stored code;
							// any other answer clears the pending request so a later result does
							// nothing.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio197517.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio197517.this.pendingRequest);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio197517.this.pendingRequest = -1;
								Audio197517.this.pendingIndex = -1;
								return;
							default:
								Audio197517.this.pendingRequest = -1;
								Audio197517.this.pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio197517.this.pendingRequest = -1;
						Audio197517.this.pendingIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
				return;
			}
		}
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequest = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Asks for confirmation, then opens the system screen for changing system settings for this
	 * package with request code 50; onActivityResult retries the pending request if the permission
	 * was granted. Declining or cancelling clears the pending values.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequest = requestCode;
		this.pendingIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
						Audio197517.this.startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio197517.this.pendingRequest = -1;
						Audio197517.this.pendingIndex = -1;
						return;
					default:
						Audio197517.this.pendingRequest = -1;
						Audio197517.this.pendingIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio197517.this.pendingRequest = -1;
				Audio197517.this.pendingIndex = -1;
			}
		});
	}

	/**
	 * Callers with a plain message pass null for both listeners.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(message)
				.a(clickListener).b(clickListener)
				.a(cancelListener).b().show();
	}

	/**
	 * If the refresh menu item does not exist yet, only startProgressWhenReady is set, and
	 * onCreateOptionsMenu shows the spinner when it finds the item.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem,
					R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
			return;
		}
		this.startProgressWhenReady = true;
	}

	/**
	 * Clears the running task and pending item, then on the handler removes the progress dialog
	 * and fills the dialog fields. With no metadata or the empty instance, only the item title is
	 * used; otherwise the song title is appended after a blank line and the listener statistics
	 * are built. Artist, album and year are blanked, so onPrepareDialog hides those sections
	 * before dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio197517.this.removeDialog(3);
					String linesep = System.getProperty("line.separator");
					// The empty metadata is recognised by identity with TrackMetadata.empty(), not
					// by its contents.
					if (result == null || result == TrackMetadata.empty()) {
						Audio197517.this.trackInfoTitle = item.title;
						Audio197517.this.trackInfoShoutcast = "";
					} else {
						if (result.getSongTitle().length() > 0) {
							Audio197517.this.trackInfoTitle = item.title + linesep + linesep + result.getSongTitle();
						} else {
							Audio197517.this.trackInfoTitle = item.title;
						}
						// Five lines joined by the line separator: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						Audio197517.this.trackInfoShoutcast = new StringBuilder().append(result.online != 0 ?
								Audio197517.this.getString(R.string.metadata_status_online)
								: Audio197517.this.getString(R.string.metadata_status_offline))
								.append(linesep)
								.append(Audio197517.this.getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(linesep)
								.append(Audio197517.this.getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners))).append(linesep)
								.append(Audio197517.this.getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners))).append(linesep)
								.append(Audio197517.this.getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate))).toString();
					}
					Audio197517.this.trackInfoArtist = "";
					Audio197517.this.trackInfoAlbum = "";
					Audio197517.this.trackInfoYear = "";
					Audio197517.this.trackInfoDescription = item.description;
					Audio197517.this.trackInfoScrollY = 0;
					Audio197517.this.showingTrackInfo = true;
					Audio197517.this.showDialog(2);
					Audio197517.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast object is reused, so rapid messages replace the text instead of queueing separate
	 * toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and this activity's playlist is the
	 * service's; every other case shows play.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause;
		if (playing) {
			showPause = isCurrentPlaylistPlaying();
		} else {
			showPause = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon, and every other mode the plain repeat icon; ALL_TRACKS
	 * and ONE_TRACK use the active tint, OFF the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call and disables it unless the service is bound with
	 * this playlist. With a track loaded, the duration becomes the maximum, the position or 0 the
	 * progress, the time labels are set, and seekUpdater is scheduled one second later while
	 * playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(false);
				return;
			}
			int currentTime;
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				currentTime = this.audioService.getPosition();
				if (currentTime != -1) {
					this.seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = this.audioService.getDuration();
				if (totalTime != -1) {
					setTotalTime(TimeFormatter.format(totalTime));
				} else {
					setTotalTime("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.seekUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// A user drag seeks the service only while it holds this playlist, but the time label
			// follows the drag in both cases; progress changes made by code are ignored.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && Audio197517.this.audioService != null) {
						if (Audio197517.this.isCurrentPlaylistPlaying()) {
							Audio197517.this.audioService.seekTo(progress);
						}
						Audio197517.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The buttons are set from the service's playing flag; updatePlayButtons still checks
			// that the playlist matches.
			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable, while SEQUENTIAL and any other
	 * mode reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Builds the share text for an item. Title Song with album A and year 1999 gives Song (A,
	 * 1999); artist alone gives Song (B). When the item asks to share its uri, a space and the uri
	 * are appended. Without a title, the uri is used with no extra details, and the result is
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			} else {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.shouldShareUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException, and the callers in this class pass only those three.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * The stored name is read with SEQUENTIAL as the default, so a result is always obtained when
	 * preferences exist; the fallbacks to playlist, service or SEQUENTIAL run only if
	 * getSharedPreferences returns null. A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode with OFF as the default under REPEAT_MODE; the later fallbacks
	 * run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated first so saved state and the no_track comparisons see the title even
	 * when the view cannot be found.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml, so a live stream remembered there skips a
	 * new metadata fetch.
	 */
	private boolean isNewBadHtml(String uri) {
		if (uri == null || uri.equals(this.lastBadHtml)) {
			return false;
		}
		return true;
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions are ignored, so only a real row starts playback.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

	/**
	 * Each menu entry's group id encodes the action and its item id is the track index, which
	 * onContextItemSelected decodes. The track-info entry is added only for an existing item, and
	 * the ringtone entry only on phone-capable devices.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneOption && isPhoneCapable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestWriteSettings. If the permission is now granted and a
		// request is pending, the storage permission step runs next; otherwise the pending request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (!(this.pendingRequest == -1 || this.pendingIndex == -1)) {
					setSoundWithPermission(this.pendingRequest, this.pendingIndex);
				}
			} else {
				this.pendingRequest = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Play hands this playlist to the service and starts at the playlist's current index, or 0
	 * without a playlist. Previous and next go through the service when it holds this playlist;
	 * otherwise only the local current index moves and the list is redrawn. Shuffle toggles, and
	 * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					default:
						return;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action. An id of -1 marks an item that
	 * was not built by onCreateTrackContextMenu, and it goes to the superclass like any unknown
	 * group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 need two permissions in sequence: the settings write permission first
			// through requestWriteSettings, then the storage permission inside
			// setSoundWithPermission.
			case 1:
				if (this.showRingtoneOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
						break;
					}
					requestWriteSettings(1, trackIndex);
				}
				break;
			case 2:
				if (this.showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
						break;
					}
					requestWriteSettings(2, trackIndex);
				}
				break;
			case 3:
				if (this.showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
						break;
					}
					requestWriteSettings(3, trackIndex);
				}
				break;
			// Sharing sends the item's now-playing text as plain text, falling back to the app
			// name when it is empty; a missing item or playlist shows a toast and nothing is sent.
			case 4:
				if (this.showShareOption) {
					Intent intent;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String entry = getNowPlayingText(audioItem);
							if (entry.length() == 0) {
								entry = getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", entry);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog for that id then starts
			// the actual fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem itemSelected = this.playlist.getItem(trackIndex);
					if (itemSelected != null) {
						itemSelected.type.isLiveStream();
						this.pendingTrackInfoItem = itemSelected;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-live item through the bound cache
			// service or, when unbound, through a DOWNLOAD intent; they differ only in the
			// autoplay value passed, true for 11 and false for 12.
			case 11:
				if (this.playlist != null) {
					AudioItem itemSelected = this.playlist.getItem(trackIndex);
					if (itemSelected != null && itemSelected.isDownloadable() && !itemSelected.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(itemSelected.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", itemSelected.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem itemSelected = this.playlist.getItem(trackIndex);
					if (itemSelected != null && itemSelected.isDownloadable() && !itemSelected.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(itemSelected.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", itemSelected.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; with it unbound nothing
			// happens.
			case 13:
				if (!(this.playlist == null || this.audioCacheService == null)) {
					AudioItem itemSelected = this.playlist.getItem(trackIndex);
					if (itemSelected != null) {
						this.audioCacheService.cancelDownload(itemSelected.uri);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
				break;
			case 15:
				playTrack(trackIndex);
				break;
			// Groups 16 and 17 pause or stop only when the selected row is the current track of
			// this playlist inside the service, and they turn off autoplay before sending the
			// action.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			// Rewinds a track: for the service's current track of this playlist, playback seeks to
			// 0 and the cached progress is reset; for any other track only the cached progress is
			// reset, which needs the cache service. The list is redrawn when anything changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean refreshNeeded = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						refreshNeeded = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						refreshNeeded = true;
					}
					if (refreshNeeded) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache service or, when unbound, through a
			// DELETE intent to AudioCacheService.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls into the ViewStub, wires the buttons and list, restores saved dialog
	 * and menu state, then chooses the playlist source. While the manager is already loading or
	 * expanding, no new request is made and the running one's broadcast delivers the playlist.
	 * Otherwise an expandable playlist is loaded from its saved file, and a fixed one is built
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean haveSavedToken = false;
		setToolbarTitle(R.string.Audio197517_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			musicControls.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so the empty control area takes no
			// space.
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton skipPrevButton = (ImageButton) findViewById(R.id.prev);
		if (skipPrevButton != null) {
			skipPrevButton.setOnClickListener(this);
		}
		ImageButton skipNextButton = (ImageButton) findViewById(R.id.next);
		if (skipNextButton != null) {
			skipNextButton.setOnClickListener(this);
		}
		ImageButton btShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btShuffle != null) {
			btShuffle.setOnClickListener(this);
		}
		ImageButton btRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btRepeat != null) {
			btRepeat.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used later without null checks, so the layout must contain the recycler
		// id.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppStrings.getLabelId(this);
		}
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must stay identical to those written in onSaveInstanceState,
			// including LastBad7Html.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				haveSavedToken = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create so a rebuilt activity does not auto-play track 0 on its first
		// refresh.
		this.refreshPending = false;
		if (Audio197517_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a fresh start computes expandability here; after recreation the restored flags
			// are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio197517_track_types,
						R.array.Audio197517_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio197517_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197517_track_types, R.array.Audio197517_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A saved playlist up to 86400000 ms (one day) old is accepted, and the age is 0
				// when a track info dialog was showing or being fetched before recreation.
				loadPlaylist((this.showingTrackInfo || haveSavedToken) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio197517/playlist_671081_627090_197517";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio197517_track_files,
						R.array.Audio197517_track_titles,
						R.array.Audio197517_track_descriptions,
						R.array.Audio197517_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				// A fixed playlist is built here and never goes through the manager, so no
				// playlist broadcast arrives for it.
				this.playlist = playlistExpander.build();
				refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is stored in lastRotation.
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, which clears showingTrackInfo when dismissed or cancelled
	 * so a later state save does not reopen it. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the running info task and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		switch (id) {
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio197517.this.showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio197517.this.showingTrackInfo = false;
					}
				}).b();
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Nothing is cleared when no task is running, as after an asset
								// open failure where the task was already reset.
								if (Audio197517.this.trackInfoTask != null) {
									Audio197517.this.trackInfoTask.cancel(true);
									Audio197517.this.trackInfoTask = null;
									Audio197517.this.pendingTrackInfoItem = null;
									Audio197517.this.removeDialog(3);
								}
							}
						});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and its reference is stored for the spinner; a spinner requested
	 * before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareMenuItem) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running info task so its listener does not post dialogs for this finished
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;
			// With a service track, the service's now-playing text is used unless it is the
			// no_track string, plus the stream uri when the item allows sharing it. Without one,
			// the local playlist's current item is described. An empty result falls back to the
			// app name.
			case R.id.share:
				String songInfo = "";
				if (this.audioService == null || !this.audioService.hasTrack()) {
					if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
						songInfo = getNowPlayingText(this.playlist.getCurrentItem());
					}
				} else {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							songInfo = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem streamItem = this.audioService.getCurrentItem();
					if (streamItem != null && streamItem.shouldShareUri()) {
						if (songInfo.length() > 0) {
							songInfo = songInfo + " ";
						}
						songInfo = songInfo + streamItem.uri;
					}
				}
				if (songInfo.length() == 0) {
					songInfo = getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", songInfo);
				startActivity(shareIntent);
				break;
			// These two cases change the mode and then also pass the item on to the superclass,
			// because handled is set to false.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The scroll position and playback state are written here so a restart or refresh can
		// restore them.
		super.onPause();
		savePosition();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are hidden when its value is null or
	 * empty and shown otherwise. The description's scroll offset is restored in a posted runnable
	 * so it applies after the text has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(this.trackInfoTitle);
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio197517.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				return;
			// For dialog 3 the fetch matching the item starts: live streams use MetadataFetchTask
			// unless their uri equals lastBadHtml, in which case empty metadata is shown at once;
			// assets use AssetInfoTask; every other item uses RemoteTrackInfoTask. Each result
			// later reaches showTrackInfo through the callback objects.
			case 3:
				final AudioItem itemSelected = this.pendingTrackInfoItem;
				if (itemSelected != null) {
					if (itemSelected.type.isLiveStream()) {
						if (isNewBadHtml(itemSelected.uri)) {
							this.pendingTrackInfoItem = itemSelected;
							MetadataFetchTask.LoadCallback streamListener = new Audio197517MetadataCallback(this, itemSelected);
							MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
							this.trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{itemSelected.uri});
						} else {
							showTrackInfo(itemSelected, TrackMetadata.empty());
						}
					} else {
						this.pendingTrackInfoItem = itemSelected;
						TrackInfoListener infoListener = new Audio197517TrackInfoListener(this, itemSelected);
						if (itemSelected.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							this.trackInfoTask = assetTask;
							try {
								String uriString = itemSelected.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// The asset path is the playlist folder plus the uri: folder audio
								// and uri a.mp3 give audio/a.mp3, while a null or empty folder
								// gives a.mp3.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio197517.this.removeDialog(3);
											if (itemSelected.description != null && itemSelected.description.length() > 0) {
												Audio197517.this.showConfirmDialog(itemSelected.title + System.getProperty("line.separator") + System.getProperty("line.separator") + itemSelected.description,
														null, null);
												return;
											}
											Audio197517.this.showConfirmDialog(itemSelected.title,
													null, null);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
							this.trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{itemSelected.uri});
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio197517.this.removeDialog(3);
							Audio197517.this.showConfirmDialog(Audio197517.this.getString(R.string.unable_to_get_track_info, new Object[]{Audio197517.this.statusText}),
									null, null);
						}
					});
				}
				return;
			default:
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode, then the one for the
		// stored repeat mode, with OFF for any unknown value.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			MenuItem shuffleModeItem;
			SubMenu shuffleModeSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleModeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatModeSubmenu = repeatMenuItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatModeSubmenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission. The sound is set only when the first
		// result is granted, and the pending values are cleared in every case, including refusals
		// and unrelated codes.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequest = -1;
		this.pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the ad is refreshed and the playlist fetched again according
		// to the manager's last status: expanded means expand again, saved means load the file if
		// it is at most one day old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio197517_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause resets it to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Everything written here is read back in onCreate under the same keys. The info dialog's
		// scroll offset is captured only while the dialog is showing.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Reads the player type, binds the SoundboardService with its START action unless a bind
		// is already bound or pending, and registers each of the three receivers once.
		// updateSeekBar then disables the seek bar until the connection callback refreshes it.
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.audioServiceBound && !this.bindingRequested) {
			this.bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START",
					null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection,
					BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197517.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio197517_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection has not arrived yet, and
		// resets both flags so onStart binds again.
		if (this.audioServiceBound || this.bindingRequested) {
			unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.bindingRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		// Cached views are dropped so the next updateSeekBar or setTrackTitle looks them up again
		// after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Removes the spinner from the refresh item if it exists and cancels any deferred request to
	 * show it.
	 */
	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressWhenReady = false;
	}
}
