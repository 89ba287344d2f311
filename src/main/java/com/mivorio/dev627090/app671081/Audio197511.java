/*
 * Runs a screen for one playlist. It builds or loads the track list, shows it in a RecyclerView,
 * binds to a playback service and a cache service, and mirrors their state in the play, pause,
 * seek, shuffle and repeat controls. onCreate either builds the list at once from resource arrays
 * or asks the playlist manager service to load or expand it. In the second case the list arrives
 * later through the PLAYLIST_* broadcasts, and syncPlaylist hands it to the playback service.
 * onStart binds to the playback service and registers the receivers, and onStop undoes both, so
 * broadcast updates arrive only between those two calls. Shuffle and repeat modes are kept in a
 * named preferences file, and the track-info dialog and permission flows keep their progress in
 * fields that are carried across recreation through the saved-state bundle.
 */
package com.mivorio.dev627090.app671081;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener, row-click listener and row context-menu listener.
 * refreshPlaylistView passes this for all three when it creates the adapter.
 */
public class Audio197511 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Named preferences file that holds the shuffle and repeat modes. The list scroll marker,
	 * player state and track index go to the activity's own getPreferences file instead.
	 */
	private static final String PREF_STRING_FILENAME = "com.mivorio.dev627090.app671081.AudioActivity";
	/**
	 * Keys in the getPreferences file written by savePlaylistState. refreshPlaylistView reads
	 * PREF_LISTINDEX back to restore the scroll position.
	 */
	private static final String PREF_LISTINDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	/**
	 * Both values are stored as enum constant names and read back with valueOf in loadShuffleMode
	 * and loadRepeatMode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Id given to every playlist built in onCreate or handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_CACHE_KEY = "Audio197511/playlist_671081_627090_197511";
	/**
	 * File name the playlist manager is told to use for load and save requests.
	 */
	private static final String PLAYLIST_DATA_FILE = "Audio197511_playlist.json";
	/**
	 * Keys for the saved-state bundle. onSaveInstanceState writes them and onCreate reads them
	 * back after recreation.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_PROGRESS_STARTED = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Sentinel for pendingRequestCode and pendingPosition while no "set as" request is in
	 * progress.
	 */
	private static final int REQUEST_CANCELED = -1;
	/**
	 * The values 1 to 3 serve as the permission request codes, as the pending request code, and as
	 * the context-menu group ids in onCreateTrackContextMenu.
	 */
	private static final int SET_AS_RINGTONE = 1;		// used by permission request
	private static final int SET_AS_NOTIFICATION = 2;		// used by permission request
	private static final int SET_AS_ALARM = 3;		// used by permission request
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum
	 * playlist age on normal loads.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * Ids of the two managed dialogs that go through showDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
	private static boolean initialFlag = true;
	/**
	 * Shared across instances. isParentReachable asks it whether a parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * -1 means not chosen yet. onCreate replaces it with AppStrings.getLabelId.
	 */
	int appNameId = -1;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle so the title survives
	 * recreation, and the service receiver compares it with the no_track string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's text. It is reset to 0 for each new dialog and
	 * restored after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog reads it,
	 * and it is cleared once results arrive or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Current info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI whose last status-page fetch gave no metadata. hasNewHtml compares against it to
	 * skip a repeat fetch.
	 */
	volatile String lastHtml;

	/**
	 * List shown on screen. It can be replaced by a manager broadcast or by the service's own
	 * instance in onServiceConnected.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cache service reference and bound flag, set by cacheConnection.
	 */
	private CacheStore cacheSession;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * pendingRequestCode holds the 1 to 3 target code and pendingPosition the playlist
	 * position of a "set as" request in progress. Both return to REQUEST_CANCELED when the request
	 * finishes or is dismissed.
	 */
	private int pendingRequestCode = REQUEST_CANCELED;
	private int pendingPosition = REQUEST_CANCELED;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours until applyColorTheme derives colours from the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set when bindService is
	 * called, so onStart does not bind twice before the callback arrives and onStop still unbinds
	 * if it never arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * All start true. They gate the context-menu entries, the share action, and the matching
	 * handlers in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blink timer. The runnable applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Created together with the activity, so runnables posted to it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when Playlist.isExpandable accepts the track resource arrays. It decides whether the
	 * list comes through the manager service and whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0. onCreate
	 * clears it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	/**
	 * refreshItem is the refresh menu entry. progressStarted records a spinner request made before
	 * that entry existed. needRefreshAction decides whether the refresh entry stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean progressStarted;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. Both ways of closing it clear the flag, and onCreate
	 * restores it.
	 */
	boolean showingTrackInfo;

	// playback service connection
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The binder is expected to carry a reference to the service. From here on the activity
		// calls the service directly instead of only sending it intents.
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service from the binder
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Called first so the seek bar, times and play/pause buttons reflect the service's
			// state as soon as it connects.
			updateSeekBar();
			
			//set blinking current time
			if(isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinkView();
			}
			
			if(playlist != null && audioService != null)
			{
				// sync activity playlist with service playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no list yet, it receives ours without autoplay, so connecting
				// never starts playback.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// only update if the playlists are the same
					if(playlist.matches(servicePlaylist))
					{
						// On a match the activity adopts the service's instance, so the current
						// index and playback state shown come from the service, and the adapter is
						// switched to that same instance.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// tell recycler view about it
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				//play pending track if we were waiting for the playlist to load
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			
			// The icons are read from preferences instead of either playlist, so they show the
			// last mode the user chose.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		// Only the flag is cleared. onStop uses it together with bindRequested to decide whether
		// to unbind.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service from the binder
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			//tell service to use our local cache
			audioCacheService.selectCache("Audio197511_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropping the session on disconnect keeps a stale cache session from being used.
			cacheSession = null;
		}
	};

	/**
	 * Reconciles the cache service's per-track records with reality off the main thread. It clears
	 * download flags whose files are gone, starts queued auto-downloads, and marks the track the
	 * service is on as streaming, playing or paused. It returns true when any record changed, so
	 * onPostExecute refreshes the rows once.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Integer,Boolean>
	{
		Audio197511 owner;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean updated)
		{
			// The rows are refreshed only when the task was not cancelled and at least one record
			// changed.
			if(!isCancelled() && updated && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean updated = false;
			
			// Nothing is done without both a playlist and a cache service, and the task then
			// returns false.
			if(owner.playlist != null && owner.audioCacheService != null)
			{
				// Both settings are read once, before the loop, so every track is judged by the
				// same values.
				boolean saveOffline = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if(owner.audioService != null)
				{
					// When another playlist is playing, the empty item stands in as the current
					// item, so isCurrentItem is false for every row.
					boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
						owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// tracks.
					for(int i=0; i<count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						// if there is a cache item, check item state
						if(owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							
							//if the item is downloaded, but the cached file is missing,
							//set item downloaded flag to false
							if(cacheItem.downloaded && !(saveOffline && owner.isCachedFile(uri)))
							{
								owner.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;

							// if auto download is on and item is queued to be downloaded, download it
							if(autoDownload &&
								itemState == CacheItem.CacheState.QUEUED)
							{
								// Live streams and non-downloadable items stay queued and are
								// never downloaded here.
								if(item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.download(item.uri, false, false);
								}
							}

							// if item is streaming or playing, set it to stopped
							else if((itemState == CacheItem.CacheState.PLAYING ||
								itemState == CacheItem.CacheState.STREAMING) &&
								(!playingThisPlaylist || !isCurrentItem))
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current track's status follows the service: STREAMING when playing
						// from the network, PLAYING when playing otherwise, PAUSED when paused.
						if(playingThisPlaylist && isCurrentItem)
						{
							if(owner.audioService.isPlaying())
							{
								if(owner.audioService.isStreaming())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									updated = true;
								}
								else
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
							}
							else if(owner.audioService.isPaused())
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the missing-file check runs, and no play
					// status is changed.
					int count = owner.playlist.size();
					for(int i=0; i<count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						
						String uri = item.uri;

						// if the item is downloaded, but the cached file is missing,
						// set item downloaded flag to false
						if(owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if(cacheItem.downloaded && !(saveOffline && owner.isCachedFile(uri)))
							{
								owner.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			
			return new Boolean(updated);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Each tick flips the current time between shown and hidden. The first tick after start hides
	 * it because blinkVisible starts false.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the playback service's broadcasts. Every broadcast is ignored unless the service is
	 * playing this screen's list, so another list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum name and is turned back into a PlaybackState
					// with valueOf.
					switch(AudioService.PlaybackState.valueOf(stateName))
					{
						case Playing:
							updateSeekBar();
							
							updatePlayPauseButtons(true);
	
							resetBlinkView();
							break;
						
						// While paused, the current time blinks to show the position is frozen.
						case Paused:
							//set Play/pause image
							updatePlayPauseButtons(false);
							
							//set blinking current time
							startBlinkView();
							break;
						
						case Stopped:
							resetSeekBarAndTime();
							
							updatePlayPauseButtons(false);
							
							resetBlinkView();
							
							// The title is cleared when playback stops, unless it already shows
							// the no_track text.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						
						// While a track prepares, the time resets to 0:00 and the pause button
						// shows because updatePlayPauseButtons gets true.
						case Preparing:
							// set track name
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							resetBlinkView();
							
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
							
						default:
							break;
					}
					
					// The rows are refreshed after every state change so each row can show the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
	
				else if("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// The position uses the same units as the seek bar's maximum, which
						// updateSeekBar takes from getDuration.
						int seekPos = intent.getIntExtra(
							"com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
	
				else if("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					
					// An empty now-playing text becomes the no_track string. A non-empty text is
					// blanked while the service is stopped and the title shows something other
					// than no_track.
					if(nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							AudioService.PlaybackState playbackState =
								audioService.getPlaybackState();
							if(playbackState == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
					
					setTrackTitle(nowPlaying);
				}
				
				else if("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}

				else if("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					
					if(error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			
			else if("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles the playlist manager's replies. A loaded or expanded list replaces the shown list,
	 * keeps the stored shuffle and repeat modes, and goes to the service. A failed load falls back
	 * to expanding, and errors while expanding stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// updateServicePlaylist is taken before playlist is replaced, so it compares the service's
				// playlist with the one this screen showed before the load. It is true when the
				// service has none or holds that same list.
				boolean updateServicePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				
				// hold on to current playlist flags
				Playlist.RepeatMode saveRepeat = loadRepeatMode();
				// The modes are read from preferences before the new list is adopted, because the
				// manager's list may carry other modes.
				Playlist.ShuffleMode saveShuffle = loadShuffleMode();
				
				Playlist newPlaylist = Audio197511_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;
					syncPlaylist(playlist);
					
					refreshPlaylistView();
					
					// reapply saved shuffle and repeat state
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					// A freshly loaded list is saved back through the manager. The expanded branch
					// below does not do this, because expandPlaylist already asked the manager to
					// save after expanding.
					savePlaylistFile();
					
					if(updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					//set blinking current time
					if(audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinkView();
					}
				}
			}
			
			else if("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, the list is rebuilt from resources by
				// expanding.
				expandPlaylist();
			}

			else if("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same test as updateServicePlaylist, taken before the replacement for the same reason.
				boolean updateServicePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				
				// hold on to current playlist flags
				Playlist.RepeatMode saveRepeat = loadRepeatMode();
				Playlist.ShuffleMode saveShuffle = loadShuffleMode();
				
				Playlist newPlaylist = Audio197511_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if(updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops after every expansion reply, even when no new list is
				// available.
				stopRefreshSpinner();
			}

			else if("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}

			else if("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra(
					"com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if(playlistStatus != null)
				{
					// The status arrives as an enum name. ERROR_EXPANDING is the only status acted
					// on here, and it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}

	// passes the loaded playlist to the service, keeping the current track if it is the same list
	private void syncPlaylist(Playlist newPlaylist)
	{
		// Both callers assign the field playlist to newPlaylist just before this call, so the
		// equals check below compares the service's list with the new one.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// The static loader is run before the lists are compared.
				Playlist.ensureLoaded();
				if(!servicePlaylist.equals(playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						// When the service holds an unrelated list, that list is left in place and
						// nothing is handed over.
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing. Otherwise the playing item is searched for in the new list,
					// first as an item and then by URI. For example, if index 3 now holds another
					// track and the playing URI sits at row 5, the new list's current index
					// becomes 5.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one past the new list's end, leaves the new list's
					// current index as it is.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state so rows render the same
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the share text for an item: the title, then any of album, artist and year in
	 * brackets, then the URI if the item allows sharing it, all wrapped in the listening_to
	 * string. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". With no
	 * title, the URI alone is used. A null item gives the wrapper around an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if(item == null)
		{
			// nowPlaying is blank
		}
		else
		{
			if(item.title == null || 
				item.title.length() == 0)
			{
				// nowPlaying will either be the URI or empty
				if(item.uri != null && item.uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				// nowPlaying will be the track title
				nowPlaying = item.title;
				
				// append the album, artist, and year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasAlbum || hasArtist || hasYear)
				{
					// The bracket is opened only when at least one of the three extras is present,
					// so a bare title gets no empty "()".
					nowPlaying += " (";
					
					if(hasAlbum)
					{
						nowPlaying += album;
						if(hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if(hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if(hasArtist)
					{
						nowPlaying += artist;
						if(hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if(hasYear)
					{
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				
				// append the track URI, after space if not first element
				if(item.shouldShareUri())
				{
					// A space separates the URI from earlier text. A title is always present on
					// this path.
					if(nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					
					nowPlaying += item.uri;
				}
			}
		}
				
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * requestCode is one of the 1 to 3 codes and position a playlist index. Both are stored first
	 * because the rationale dialog and onRequestPermissionsResult read them back later. If the
	 * permission is already held, the sound is set at once.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		// The runtime check guards writing to external storage. The system write-settings grant is
		// handled before this, in requestWriteSettingsPermission.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		
		// The code and position are stored before any dialog or request, because the dialog
		// callback and onRequestPermissionsResult read them back later.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// show reason for permission request and request permission after click
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request reuses the pending code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(Audio197511.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = REQUEST_CANCELED;
								pendingPosition = REQUEST_CANCELED;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = REQUEST_CANCELED;
						pendingPosition = REQUEST_CANCELED;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// permission has been granted
			switch(pendingRequestCode)
			{
				case SET_AS_RINGTONE:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case SET_AS_NOTIFICATION:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case SET_AS_ALARM:
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// clear pending request
			pendingRequestCode = REQUEST_CANCELED;
			// The request is cleared after running, so a later result or dialog cannot repeat it.
			pendingPosition = REQUEST_CANCELED;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved list file. A file older than maxAge
	 * milliseconds is treated as stale, and 0 forces a reload. The manager replies with a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.LOAD", null, this,
			Audio197511_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Null or empty metadata gives the basic view: the item title and no stream status block.
		if(metadata == null ||
			metadata == TrackMetadata.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		else
		{
			String eol = System.getProperty("line.separator");
			// A song title from the stream is placed under the item title after a blank line. For
			// example, "Radio" and "Tune" give "Radio", a line separator twice, then "Tune".
			if(metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title +
					eol + eol +
					metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			// The status block has five lines: online or offline, current and unique listeners,
			// peak, maximum, and bitrate. It fills the shoutcast section of the dialog.
			String status = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline));
			status += eol;
			status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
			status += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
			status += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
			status += getString(R.string.metadata_bitrate, metadata.bitrate);
			
			trackInfoShoutcast = status;
		}

		// clear old title info
		trackInfoArtist = "";
		// Artist, album and year are cleared so fields from an earlier file-based lookup are not
		// shown with stream data.
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the metadata fetch callback. It clears the fetch bookkeeping at once, then posts
	 * the dialog work to the handler so it runs on the activity's thread whatever thread the
	 * callback came from.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so it is rebuilt fresh
					// for the next request.
					removeDialog(GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			// SHUFFLE only tints the current icon with the accent colour. The other modes reset
			// the drawable and use the quieter icon colour.
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both the shown list and the service's list, reshuffles where needed,
	 * updates the icon, saves the mode, and shows the message if one is given. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reshuffles the shown list each time.
				this.playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if(this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle the service playlist unless it has the same content as ours
				if(this.playlist == null ||
					!servicePlaylist.hasSameOrder(this.playlist))
				{
					// If the service's list already has the same order as the shown one, it is not
					// reshuffled.
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		// save the shuffle mode in preferences
		SharedPreferences prefs = getSharedPreferences(PREF_STRING_FILENAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the next loadShuffleMode call sees the new mode.
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the icon colour. ONE_TRACK uses the repeat-one icon in the
	 * accent colour. ALL_TRACKS uses the plain icon in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			switch(mode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode first, so playback follows it even when no playlist is shown. Then
	 * the shown list, the icon and the preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		// save the repeat mode in preferences
		SharedPreferences prefs = getSharedPreferences(PREF_STRING_FILENAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Callers pass one click listener that treats BUTTON_POSITIVE as consent and any other button
	 * as refusal, plus a cancel listener that also clears the pending request.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(listener)
			.b(listener)
			.a(cancelListener)
			.b()
			.show();
	}

	/**
	 * The pause button shows only when playing is true and the service is on this list. Every
	 * other case shows the play button. For example, a true playing flag for another list still
	 * shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Buttons missing from the layout are looked up again on each call and skipped while
		// absent.
		boolean isThisPlaylist = playing && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
            if(isThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
            if(isThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the grant is now held, the
	 * stored request moves on to the storage permission step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// the permission was granted, so continue request
				if(pendingRequestCode != REQUEST_CANCELED &&
					pendingPosition != REQUEST_CANCELED)
				{
					requestStoragePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				// the permission was not granted, so cancel the request
				pendingRequestCode = REQUEST_CANCELED;
				pendingPosition = REQUEST_CANCELED;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons. Play, pause and stop go to the playback service as
	 * intents. Previous and next either go to the service or, when another list is playing, move
	 * only this list's current index. Shuffle toggles, and repeat cycles.
	 */
	public final void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// The shown list is handed to the service before every play, so play always starts
				// this screen's list from its current index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				// The track index defaults to 0 without a list. With a list it is the list's
				// current index.
				int trackIndex = 0;
				if(playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// If the service is on this list, the service moves to the previous track. Otherwise
			// only the highlighted row moves and nothing plays.
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this,
					audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
			// list's own field.
			if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * A row click plays that row. The adapter may report a negative position, which is skipped.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// ignore negative positions
		if(position >= 0)
		{
			playTrack(position);
		}
	}
	
	/**
	 * The group id of each entry picks the action, and the item id carries the playlist position
	 * for onContextItemSelected. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if(playlist == null || playlist.isValidIndex(position) == false)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		if(item == null)
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else
		{
			contextMenu.setHeaderTitle(item.title);
			
			// Track info is offered only when the row has an item.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		
		// The ringtone entry also needs telephony, since setAsRingtone refuses a ringtone without
		// it.
		if(ringtoneMenuEnabled && hasTelephony())
		{
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if(notificationMenuEnabled == true)
		{
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if(alarmMenuEnabled == true)
		{
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if(shareTrackEnabled == true)
		{
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The group id picks the action and the item id is the playlist position. An item id of -1 and
	 * any unknown group go to the superclass. Every handled group returns true, even when its
	 * guards let nothing happen.
	 */
	public final boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		int groupId = item.getGroupId();
		int position = item.getItemId();

		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(groupId)
		{
			case 1:
				if(ringtoneMenuEnabled)
				{
					// Setting a system sound needs two grants. If the settings grant is held, the
					// flow goes straight to storage. Otherwise it starts with the settings screen,
					// which continues through onActivityResult.
					if(canWriteSettings())
					{
						requestStoragePermission(SET_AS_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_RINGTONE, position);
					}
				}
				break;
				
			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(SET_AS_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
					}
				}
				break;

			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(SET_AS_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(SET_AS_ALARM, position);
					}
				}
				break;

			// Shares text built from the selected item. It toasts instead when there is no list or
			// no item at that position.
			case 4:
				Intent intent = null;
				if(shareTrackEnabled)
				{
					if(playlist != null)
					{
						audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							String trackName = buildNowPlayingText(audioItem);

							if(trackName.length() == 0)
							{
								String appName = AppStrings.getAppName(this, appNameId);
								trackName = getString(R.string.listening_to, appName);
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Stores the item and opens the progress dialog. onPrepareDialog then starts the fetch
			// that fills the info dialog.
			case 6:
				if(playlist != null)
				{
					audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;

			// Group 11 downloads with autoplay and group 12 downloads without it. Both skip live
			// streams and items that are not downloadable. If the cache service is not bound, they
			// fall back to an intent carrying the same URI and autoplay flag.
			case 11:
				if(playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if(trackItem != null &&
						trackItem.isDownloadable() &&
						!trackItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;

			case 12:
				if(playlist != null)
				{
					AudioItem queueItem = playlist.getItem(position);
					if(queueItem != null &&
						queueItem.isDownloadable() &&
						!queueItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(queueItem.uri, false, false);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", queueItem.uri);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service. Without it nothing happens.
			case 13:
				if(playlist != null)
				{
					if(audioCacheService != null)
					{
						AudioItem removeItem = playlist.getItem(position);
						if(removeItem != null)
						{
							audioCacheService.cancelDownload(removeItem.uri);
						}
					}
				}
				break;

			case 14: // play
				playTrack(position);
				break;

			case 15: // listen
				playTrack(position);
				break;

			// Pause and stop act only on the track the service is on in this list. For any other
			// row they do nothing.
			case 16: // pause
				if(audioService != null && playlist != null)
				{
					boolean isPlaylistMatch = playlist.matches(
						audioService.getPlaylist());
					if(isPlaylistMatch && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
				}
				break;

			case 17: // stop
				if(audioService != null && playlist != null)
				{
					boolean isPlaylistMatch = playlist.matches(
						audioService.getPlaylist());
					if(isPlaylistMatch && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
				}
				break;

			// Restarting the service's current track seeks it to 0 and resets the cached progress.
			// Any other row only has its cached progress reset. The rows refresh only if something
			// changed.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
					if(isPlaylistMatch && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
	
						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting a cached file goes through the bound cache service or, if it is not bound,
			// through a DELETE intent for the same URI.
			case 19:
				if(playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(position);
					if(deleteItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(deleteItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", deleteItem.uri);
							startService(serviceIntent);
						}
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
			}
			
			return true;
	}

	//loads saved state and initializes view
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass sets the content view, so the views looked up below exist from here on.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197511_activity_title);

		// inflate music controls include
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			// The controls layout is inflated into the stub. If inflation returns nothing, the
			// stub is hidden.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View view = viewStub.inflate();
			if(view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		//initialize controls
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		
		// The recycler view is assumed present in the layout. It is dereferenced here without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(appNameId == -1)
		{
			appNameId = AppStrings.getLabelId(this);
		}
		
		boolean restoringTrackInfo;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			// Track info counts as being restored when a fetch was pending or the dialog was open.
			// The load below then forces a reload.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean(SAVED_PROGRESS_STARTED);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		refreshPending = false;

		// A load or expansion already running in the manager is not started again, so a recreated
		// screen waits for that run's broadcast instead.
		if(!Audio197511_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197511_track_types,
				R.array.Audio197511_track_files);
			
			if(playlistExpandable)
			{
				// The refresh action is offered only for expandable lists, since refreshing means
				// expanding.
				needRefreshAction = true;

				// force a reload when track info is being shown
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			}
			else
			{
				// build the playlist from resources in this thread
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_CACHE_KEY;
				// A list that is not expandable is built on this thread from the four resource
				// arrays and shown at once, with no manager round trip.
				builder = builder.addTracks(this, R.array.Audio197511_track_files,
					R.array.Audio197511_track_titles, R.array.Audio197511_track_descriptions,
					R.array.Audio197511_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Defaults are computed on a fresh start. After recreation the flags restored from the
			// bundle are kept.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197511_track_types, R.array.Audio197511_track_files);
			}
			
			// restore progress state for refresh action
			if(Audio197511_PlaylistManager.isExpanding(this))
			{
				// This puts the spinner back while an expansion is still running. If the menu does
				// not exist yet, it is only recorded.
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// initialize ads in content
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			// The rotation is recorded when the screen is created.
			lastRotation = display.getRotation();
		}

		// -1 tells applyColorTheme to derive the colours from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case SHOW_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.b();
				break;

			case GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog. If no fetch is running, nothing is cleared.
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled, the share entry always shows in the toolbar with its icon.
		// Otherwise it is removed.
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh entry is kept only when refreshing is possible. A spinner requested before
		// the menu existed is started now that refreshItem is known.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressStarted)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A fetch still running is cancelled so its callback does not post dialog work for a
		// destroyed screen.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId())
		{
			// Builds the share text in order of preference: what the service is playing (plus its
			// URI when shareable), then this list's current item, and finally the listening_to
			// string around the app name when both are empty.
			case R.id.share:
			{
				String nowPlaying = "";

				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0)
					{
						// The service's placeholder no_track text is never shared as a title.
						if(!title.equals(getString(R.string.no_track)))
						{
							nowPlaying = getString(R.string.listening_to, title);
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(currentItem.shouldShareUri())
						{
							if(nowPlaying.length() > 0)
							{
								nowPlaying += " ";
							}
							
							nowPlaying += currentItem.uri;
						}
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				else
				{
					// nowPlaying remains blank
				}
				
				if(nowPlaying.length() == 0)
				{
					String appName = AppStrings.getAppName(this, appNameId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				
				result = true;
				
				break;
			}
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				result = true;
				break;
				
			// The scroll marker is saved first, so refreshPlaylistView can return to the same row
			// once the expanded list arrives.
			case R.id.refresh:
				// save playlist marker so we can resume at current position
				savePlaylistState();
				
				expandPlaylist();
				
				result = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			// The repeat entries act only when a list exists. Otherwise the item falls through to
			// the superclass.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
	
		if(result == false)
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll position and current track even if the process is killed
		// after pausing.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == SHOW_TRACK_INFO)
		{
			// Fills the info dialog from the trackInfo fields. Each section (artist, album, year,
			// stream status, description) shows its heading, rule and text only when its field is
			// non-empty, and hides all three otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// An empty title shows the track_has_no_title string instead.
					if(trackInfoTitle == null ||
						trackInfoTitle.length() == 0)
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						titleText.setText(trackInfoTitle);
					}
				}
				
				View artistIcon = trackInfoView
					.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView
					.findViewById(R.id.artist_text);
				if(trackInfoArtist == null ||
					trackInfoArtist.length() == 0)
				{
					if(artistIcon != null)
					{
						artistIcon.setVisibility(View.GONE);
					}
					if(artistRule != null)
					{
						artistRule.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				else
				{
					if(artistIcon != null)
					{
						artistIcon.setVisibility(View.VISIBLE);
					}
					if(artistRule != null)
					{
						artistRule.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				View albumIcon = trackInfoView
					.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView
					.findViewById(R.id.album_text);
				if(trackInfoAlbum == null ||
					trackInfoAlbum.length() == 0)
				{
					if(albumIcon != null)
					{
						albumIcon.setVisibility(View.GONE);
					}
					if(albumRule != null)
					{
						albumRule.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				else
				{
					if(albumIcon != null)
					{
						albumIcon.setVisibility(View.VISIBLE);
					}
					if(albumRule != null)
					{
						albumRule.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				View yearIcon = trackInfoView
					.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView
					.findViewById(R.id.year_text);
				if(trackInfoYear == null ||
					trackInfoYear.length() == 0)
				{
					if(yearIcon != null)
					{
						yearIcon.setVisibility(View.GONE);
					}
					if(yearRule != null)
					{
						yearRule.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				else
				{
					if(yearIcon != null)
					{
						yearIcon.setVisibility(View.VISIBLE);
					}
					if(yearRule != null)
					{
						yearRule.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				View shoutcastIcon = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView
					.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null ||
					trackInfoShoutcast.length() == 0)
				{
					if(shoutcastIcon != null)
					{
						shoutcastIcon.setVisibility(View.GONE);
					}
					if(shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else
				{
					if(shoutcastIcon != null)
					{
						shoutcastIcon.setVisibility(View.VISIBLE);
					}
					if(shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				View descriptionIcon = trackInfoView
					.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView
					.findViewById(R.id.description_text);
				if(trackInfoDescription == null ||
					trackInfoDescription.length() == 0)
				{
					if(descriptionIcon != null)
					{
						descriptionIcon.setVisibility(View.GONE);
					}
					if(descriptionRule != null)
					{
						descriptionRule.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				else
				{
					if(descriptionIcon != null)
					{
						descriptionIcon.setVisibility(View.VISIBLE);
					}
					if(descriptionRule != null)
					{
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
	
						// restore the previous scroll position
						final ScrollView scroller = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						if(scroller != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text. Scrolling earlier would be clamped to a shorter height.
							scroller.post(new Runnable()
							{
								public final void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if(id == GETTING_TRACK_INFO)
		{
			// Starts the fetch for the pending item. Live streams use the stream status page,
			// asset files are read from the APK, and anything else is fetched by URI. A missing
			// item only removes the dialog.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A stream whose last status-page fetch gave no metadata is not fetched again
					// and gets the basic info view.
					if(hasNewHtml(item.uri) == true)
					{
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback()
						{
							public void onLoaded(TrackMetadata metadata)
							{
								// remember the stream whose status page gave no metadata
								if(metadata == null || metadata == TrackMetadata.empty())
								{
									lastHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							public void onError(String streamUri, int errorCode)
							{
							}
						});
						// The task is stored before it starts, so cancelling the progress dialog
						// can stop it.
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					TrackInfoListener listener = new TrackInfoListener()
					{
						// Shared by the asset and remote fetches. The result is applied on the
						// handler's thread, and the item's own title stands in when the result has
						// no title. Stream status stays empty for files.
						public void onTrackInfo(final TrackInfo info)
						{
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										removeDialog(GETTING_TRACK_INFO);
										// Missing file info leaves album, artist and year as empty
										// strings.
										trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_TRACK_INFO);
									}
								});
							}
						}
					};
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Asset paths are relative to the playlist's folder when one is set.
							// For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								filePath = folder + "/" + filePath;
							}
							
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the fetch is dropped and the dialog
							// shows the basic item info instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									public final void run()
									{
										// show the basic item info
										removeDialog(GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						public final void run()
						{
							removeDialog(GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens, so they stay right after changes made through the buttons.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int childId = R.id.shuffle_mode_on;
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					childId = R.id.shuffle_mode_off;
				}
				
				MenuItem childItem = subMenu.findItem(childId);
				if(childItem != null)
				{
					childItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int childId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case OFF:
						childId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						childId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						childId = R.id.repeat_mode_all;
						break;
				}

				MenuItem childItem = subMenu.findItem(childId);
				if(childItem != null)
				{
					childItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns true when uri is non-null and differs from lastHtml, the stream last found to have
	 * no metadata. For example, with lastHtml "x", uri "x" gives false and uri "y" gives true. A
	 * null uri gives false.
	 */
	private boolean hasNewHtml(final String uri)
	{
		boolean result;

		if((uri != null) &&
			!uri.equals(lastHtml))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * Finishes a storage permission request. The sound is set only if the first result is a grant.
	 * Results for other codes go to the superclass. The pending request is cleared whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch(requestCode)
		{
			// An empty result array means the request was cancelled, and it is treated as a
			// denial.
			case SET_AS_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case SET_AS_NOTIFICATION:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case SET_AS_ALARM:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// clear pending request
		pendingRequestCode = REQUEST_CANCELED;
		pendingPosition = REQUEST_CANCELED;
	}

	/**
	 * Only an expandable list is refreshed on return. An EXPANDED status is expanded again, and a
	 * SAVED status is loaded if it is under a day old. Other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio197511_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it. The manager
	 * receives an empty list carrying this screen's id and modes through its static hand-off,
	 * which must be set before the service starts. The reply is a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio197511_PlaylistManager.class);

		// build the playlist settings
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_CACHE_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		// set resources into the intent
		Audio197511_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio197511_track_files);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio197511_track_titles);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio197511_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio197511_track_types);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner starts right away and is stopped by the manager's reply.
		startRefreshSpinner();
	}

	/**
	 * Records the text in statusText even when the view is missing, so it still gets saved and
	 * restored.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;

		// The view is looked up lazily because onStop and playTrack set it to null.
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is in progress. onCreate uses its presence
		// to force a reload.
		if(pendingTrackItem != null)
		{
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(SAVED_LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_PROGRESS_STARTED, progressStarted);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * The adapter is created once, with this screen as its listener. Later calls only give the
	 * adapter the current list. Then the saved scroll marker is applied and a pending refresh may
	 * start playback.
	 */
	private void refreshPlaylistView()
	{
		if(this.recyclerView == null)
		{
			return;
		}
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio197511));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// restore playlist marker
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// The marker defaults to row 0 when none has been saved.
			int index = prefs.getInt(PREF_LISTINDEX, 0);
			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
		
		if(this.refreshPending && this.playlist != null && this.audioService != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			boolean samePlaylist = this.playlist.matches(servicePlaylist);

			// The pending track 0 plays only if the service is stopped, or paused on another list.
			// A service paused on this list is left alone.
			if(this.audioService.isStopped() ||
				this.audioService.isPaused() && !samePlaylist)
			{
				playTrack(0);
			}
			this.refreshPending = false;
		}
	}
	
	
	/**
	 * Uses the mode stored in preferences, defaulting to OFF when nothing is stored. The fallbacks
	 * to the list, the service or OFF run only when getSharedPreferences returns null. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREF_STRING_FILENAME, MODE_PRIVATE);
		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		if(repeatMode == null)
		{
			if(this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode. A missing preference gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREF_STRING_FILENAME, MODE_PRIVATE);
		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if(shuffleMode == null)
		{
			if(this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}	

	// saves position marker
	private void savePlaylistState()
	{
		// Saves the first fully visible row, or 0 when none is fully visible, along with the
		// list's playback state and current index.
		if(this.layoutManager == null)
		{
			return;
		}
		
		// find first completely visible row
		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}
		
		// save position marker
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				// save marker
				edit.putInt(PREF_LISTINDEX, index);
				
				if(this.playlist != null)
				{
					// save player state and track index
					edit.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
					edit.putInt(PREF_CURRENT_TRACK_INDEX, this.playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the caller goes
				// on.
				edit.commit();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read from preferences on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// bind to the audio playback service unless already bound or binding
		if(serviceBound == false &&
			bindRequested == false)
		{
			// The flag is set before binding so a second onStart does not bind again before the
			// connection callback arrives.
			bindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this,
				SoundboardService.class);
			intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts the playback service if it is not running. The intent also
			// names the START action and player type 0.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		//register for playing updates
		if(audioReceiver == null)
		{
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so each start registers it exactly once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			
			if(audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The seek bar is refreshed here as well, since the service may already be bound.
		updateSeekBar();
	}

	/**
	 * True when the service is bound and holds a list that matches the shown one. Most control
	 * updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar again, disables it unless the service is on this list, and otherwise
	 * loads duration, position and times from the service and attaches a listener that seeks on
	 * user drags. When playing, it starts seekUpdater one second later.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// if current track is playing, enable seekbar and set max
			if(audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					if(trackTitleView == null)
					{
						// set track name
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getPosition();
					// A position of -1 means none is known, and the bar and time show 0 instead.
					if(seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
	
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
	
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this list. The
						// time text follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void resetSeekBarAndTime()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	private void resetBlinkView()
	{
		if(blinkTimer != null &&
			currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinkView()
	{
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	// seek updater runnable
	private Runnable seekUpdater = new Runnable()
	{
		// Refreshes the bar and time from the service, then schedules itself again after 1000 ms
		// while the service is playing. Once playback stops, the chain ends.
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPos = audioService.getPosition();
					if(seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						// no position available yet
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Both setters cache their view after the first lookup and skip silently if the layout lacks
	 * it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String name;
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. The answer returns through onActivityResult with code 50. Refusing or cancelling
	 * clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
						startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = REQUEST_CANCELED;
						pendingPosition = REQUEST_CANCELED;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = REQUEST_CANCELED;
				pendingPosition = REQUEST_CANCELED;
			}
		});
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a list exists, the position holds an
	 * item, the item is not a live stream, and telephony exists for a ringtone. Each failure shows
	 * its own toast. Otherwise it sends the item, the list folder and the type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		//check that we have external storage mounted
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			// get selected item
			if(playlist != null)
			{
				AudioItem item = null;
				
				// Out-of-range positions leave item null and show the could-not-get-item toast.
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// give toast indicating that we can't do it
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// if there is no telephony, you can't set it as the ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The list is saved on stop only if it is expandable and the manager is not already saving
		// or expanding it.
		if(playlistExpandable && !Audio197511_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		//unbind from music service
		if(serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		
		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The static hand-off is set before the service starts, so the manager's save reads this
	 * screen's current list.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197511.PlaylistManager.action.SAVE", null, this,
			Audio197511_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		Audio197511_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the cache service's
	 * path for it exists on disk.
	 */
	private boolean isCachedFile(final String uri)
	{
		boolean result = false;

		if(audioCacheService != null)
		{
			if(uri != null &&
				uri.length() > 0)
			{
				String filePath = audioCacheService.getPath(uri);
				if(new File(filePath).exists())
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Clearing progressStarted means a menu created later will not restart the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressStarted = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * If the refresh entry exists, the spinner starts now. Otherwise progressStarted records the
	 * request, and onCreateOptionsMenu starts it once the entry exists.
	 */
	private void startRefreshSpinner()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		}
		else
		{
			progressStarted = true;
		}
	}

	/**
	 * Reports telephony unless the phone type is NONE. A missing TelephonyManager counts as having
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Before Android M no grant is needed, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// returns true if the app may modify system settings
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// play selected track from current playlist
	private void playTrack(int position)
	{
		// The list's current index is set first so the row highlight moves even if playback cannot
		// start.
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		// The item is taken from the adapter, and play proceeds only when the adapter has an item
		// there and the service is known.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
		{
			item = adapter.getItem(position);
		}
		
		if(item != null && audioService != null)
		{
			// load playlist before beginning
			audioService.setPlaylist(playlist);
			// The service gets this list with autoplay off, and the intent names the exact track
			// to play.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
			startService(intent);

			// song title will be set by broadcast message state change
			trackTitleView = null;

			// If the service is not bound, it is bound again with the play intent. Otherwise the
			// seek bar is refreshed at once.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * A single Toast is reused, so a quick second message replaces the first instead of queueing
	 * behind it. Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Screen rotation recorded in onCreate, -1 until known.
	 */
	private int lastRotation = -1;

	/**
	 * Sets accentColor either from newColor or, for -1, from the toolbar theme's text colour.
	 * iconColor is then the theme's inactive version of that accent. Play, pause, previous, next
	 * and the time texts use the accent, while the shuffle and repeat icons use iconColor.
	 */
	private void applyColorTheme(int newColor)
	{
		if(newColor == -1)
		{
			// get current toolbar theme
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar theme, the -1 path keeps the previous accent, which starts as
			// 0xDFFFFFFF.
			if(toolbarTheme != 0)
			{
				// derive the accent color from the toolbar theme
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = newColor;
		}
		
		// set icon color same as accent color
		iconColor = accentColor;
		
		// adjust the icon color to the toolbar theme
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			// Shuffle and repeat use the dimmer iconColor when their mode is off.
			// updateShuffleIcon and updateRepeatIcon switch them to the accent when their mode is
			// on.
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// set the track title and time text color
		setTextViewColor(R.id.track_title, this.accentColor);
		
		setTextViewColor(R.id.time_current, this.accentColor);
		
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		setTextViewColor(R.id.time_total, this.accentColor);
	}

	private void setTextViewColor(int id, int color)
	{
		TextView textView = (TextView)findViewById(id);
		if(textView != null)
		{
			textView.setTextColor(color);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
	{
		// A swatch of -1 leaves the control bar's background unchanged. bodyColor is passed on to
		// applyColorTheme either way, and -1 there means the colours are derived from the theme.
		if(swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			// assign color to music controls
			LinearLayout colorBar = (LinearLayout)findViewById(R.id.music_controls);
			if(colorBar != null)
			{
				colorBar.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColorTheme(bodyColor);
	}
}
