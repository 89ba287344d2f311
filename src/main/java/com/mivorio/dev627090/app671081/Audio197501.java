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

public class Audio197501 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Static helper shared by all instances; isParentReachable passes it this activity and the key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Codes 1 to 3 name the sound type to set. The same value is passed to
	 * ActivityCompat.requestPermissions as the request code, so onRequestPermissionsResult can
	 * tell from requestCode alone which RingtoneManager type to apply once storage access is
	 * granted.
	 */
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_ALARM = 3;

	/**
	 * Ids for the managed dialogs: showDialog builds each one through onCreateDialog and refreshes
	 * it through onPrepareDialog before showing it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Kept apart from the values 1 to 3, so onActivityResult can tell a return from the system
	 * write-settings screen from any other result.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Created in onCreate; refreshList attaches the adapter and restores the saved scroll position
	 * through layoutManager, and savePlaylistState reads the first fully visible row back from it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept; startProgress and
	 * stopProgress swap a spinner in and out of this item, and null means there is no refresh
	 * action to animate.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when startProgress ran before the options menu existed; onCreateOptionsMenu then starts
	 * the spinner once refreshMenuItem is known. It is saved in the instance state, so a spinner
	 * requested before rotation comes back after it.
	 */
	private boolean progressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays; onCreate sets it true only
	 * for expandable lists, or it comes back from the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * The list shown in the RecyclerView. It is replaced by the service's own instance when the
	 * service already holds a matching list, and by Audio197501_PlaylistManager's current playlist
	 * when a load or expansion finishes.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; onStart and
	 * playTrack check it before binding.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background pass over the cache states; onStop cancels it and drops the reference.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays. It chooses between the
	 * playlist manager and the direct build, and onStop and onRestart use it to decide whether to
	 * save or reload. Saved in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as the service connects or refreshList runs with a
	 * service present; onCreate resets it to false, and each of those two places clears it after
	 * acting.
	 */
	private boolean reloadOnConnect;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;

	/**
	 * These flags gate both the creation of the matching context-menu entries and their handling
	 * in onContextItemSelected, so turning one off hides the entry and ignores a selection of it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When true the share item is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheLoader cacheLoader;
	/**
	 * A value of -1 means not read yet; onCreate fills it once from AppStrings.getLabelId.
	 */
	int appNameId = -1;
	private boolean cacheBound;
	/**
	 * Created while the activity object is built on the main thread, so runnables posted to it,
	 * such as the dialog work in showTrackInfo and the error runnables in onPrepareDialog, run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * The sound type (1 to 3) and track index waiting on a permission step, carried across the
	 * rationale dialog, the system write-settings screen and the permission prompt. -1 means
	 * nothing is waiting, and the flow resets both to -1 when it completes or is turned down.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, created on the first message.
	 */
	private Toast toast = null;

	/**
	 * ARGB tints with alpha 0xdf, used until applyToolbarColors replaces them in onCreate:
	 * primaryTint colours the transport buttons, time labels and active indicators, secondaryTint
	 * the inactive shuffle and repeat indicators.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	/**
	 * Last swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Binding callback for the player service. onServiceConnected wires the service into the
	 * screen and reconciles its playlist with ours; onServiceDisconnected only clears
	 * serviceBound, so audioService keeps pointing at the old instance until onDestroy sets it to
	 * null.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder; for any other binder the cast throws
			// ClassCastException. serviceReference.get() supplies the service object itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs first, so the seek bar, title, times and play/pause buttons reflect what the
			// service is already doing before the playlist is reconciled below.
			updateSeekBar();

			// When the service is already paused at connect time, the blink timer is stopped, as a
			// Paused broadcast would do.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// Three outcomes: the service holds a non-empty list that matches ours and we adopt
			// its instance; it holds nothing and gets ours; or it holds a different non-empty
			// list, and then nothing is exchanged, so that other list keeps playing untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// If our playlist is the same as the service, use the
						// service's instance.
						if (playlist.matches(servicePlaylist)) {
							// Sharing one instance means the current index and playback state the
							// service changes are what the adapter shows, with no copying between
							// two lists.
							playlist = servicePlaylist;

							// Reset the service's start index.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// Load the service with our playlist and reset its
						// start index.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// Happens after the hand-over above, so playTrack(0) plays from the list the
					// service now holds.
					if (reloadOnConnect) {
						playTrack(0);
						reloadOnConnect = false;
					}
				}
			}

			// Both modes come from the shared preferences, not from the service, so the indicators
			// show the last saved choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService: on connect it points the service at this activity's
	 * own cache file; on disconnect it clears cacheBound and cacheLoader, while the cacheService
	 * field keeps its last value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("Audio197501_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time label: with blinkVisible false the label is hidden
			// and the flag flips, so successive ticks alternate hidden and shown.
			// AudioServiceReceiver starts the timer on Preparing, Playing and Stopped and stops it
			// on Paused; onDestroy and the connect callback also stop it.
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
	 * Refreshes the seek bar and current-time label from the service and reposts itself every 1000
	 * ms while the service reports isPlaying; the chain ends at the first run that finds it not
	 * playing, and updateSeekBar starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the system write-settings screen opened by requestWriteSettings. resultCode is
	 * not read; canWriteSettings decides. If the grant is now present and a request is waiting,
	 * the flow continues to the storage step with the saved type and index, for example (2, 4) for
	 * a notification sound on track 4; otherwise the waiting request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStorageForSetting(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each transport control becomes an action intent delivered with startService, so the service
	 * handles it as a command; prev and next reach the service only when it is playing this list.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play pushes our list into the service first, so the track index in the intent refers
			// to this list; without a playlist the index sent is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					// Load the service with our playlist and reset its start
					// index.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another list or none, previous only moves our own current
				// index and redraws the rows, without touching playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id the action, as set up in
	 * onCreateTrackContextMenu; an id of -1 or an unknown group goes to the superclass. Every
	 * handled group returns true, even when its flag, a null playlist or a missing item means
	 * nothing was done.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		int index = item.getItemId();

		if (index != -1) {
			result = true;

			switch (item.getGroupId()) {
    			case 1: {
    				// R.string.audio_context_menu_ringtone
    				if (ringtoneMenuEnabled) {
    					// On Android 6.0 and later the app must be allowed to write system
    					// settings before a sound can be set, so that grant is asked for first;
    					// requestStorageForSetting then handles storage access. Below 6.0
    					// canWriteSettings is always true.
    					if (canWriteSettings()) {
    						requestStorageForSetting(SET_AS_RINGTONE, index);
    					} else {
    						requestWriteSettings(SET_AS_RINGTONE, index);
    					}
    				}
    				break;
    			}
    			case 2: {
    				// R.string.audio_context_menu_notification_sound
    				if (notificationMenuEnabled) {
    					if (canWriteSettings()) {
    						requestStorageForSetting(SET_AS_NOTIFICATION, index);
    					} else {
    						requestWriteSettings(SET_AS_NOTIFICATION, index);
    					}
    				}
    				break;
    			}
    			case 3: {
    				// R.string.audio_context_menu_alarm_sound
    				if (alarmMenuEnabled) {
    					if (canWriteSettings()) {
    						requestStorageForSetting(SET_AS_ALARM, index);
    					} else {
    						requestWriteSettings(SET_AS_ALARM, index);
    					}
    				}
    				break;
    			}
    			case 4: {
    				// R.string.audio_context_menu_share
    				if (shareMenuEnabled) {
    					// Sends a "listening to" line for the chosen track as text/plain through
    					// ACTION_SEND, or shows an error toast when there is no playlist or the
    					// index yields no item.
    					Intent shareIntent = null;
    					if (playlist != null) {
    						AudioItem selectedItem = playlist.getItem(index);
    						if (selectedItem != null) {
    							String shareText = buildListeningToText(selectedItem);
    							if (shareText.length() == 0) {
    								shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
    							}
    							shareIntent = new Intent(Intent.ACTION_SEND);
    							shareIntent.setType("text/plain");
    							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    						} else {
    							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    						}
    					} else {
    						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    					}
    					if (shareIntent != null) {
    						startActivity(shareIntent);
    					}
    				}
    				break;
    			}
    			case 6: {
    				// R.string.audio_context_menu_track_info
    				if (playlist != null) {
    					AudioItem selectedItem = playlist.getItem(index);
    					if (selectedItem != null) {
    						selectedItem.type.isLiveStream();
    						// pendingTrack must be set before showDialog, because onPrepareDialog,
    						// which showDialog calls, reads it to start the lookup; an index that
    						// yields no item opens no dialog.
    						pendingTrack = selectedItem;
    						showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
    					}
    				}
    				break;
    			}
    			case 11: {
    				// Download and play.
    				if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
    						// Only downloadable, non-live items are downloaded. With the cache
    						// service bound the download is requested directly; otherwise
    						// AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY
    						// extra matches the third argument of the direct call, true here and
    						// false for group 12.
    						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
    							if (cacheService != null) {
    								cacheService.download(selectedItem.uri, false, true);
    							} else {
    								Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    								intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", selectedItem.uri);
    								intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
    								startService(intent);
    							}
    						}
						}
    				}
    				break;
    			}
    			case 12: {
    				// Download only.
    				if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
    						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
    							if (cacheService != null) {
    								cacheService.download(selectedItem.uri, false, false);
    							} else {
    								Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    								intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", selectedItem.uri);
    								intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
    								startService(intent);
    							}
    						}
						}
    				}
    				break;
    			}
    			// Cancelling has no intent fallback: without a bound cache service the selection
    			// does nothing.
    			case 13: {
    				// Cancel download.
    				if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
    				}
    				break;
    			}
    			// Groups 14 and 15 both start the chosen track.
    			case 14: {
    				playTrack(index);
    				break;
    			}
    			case 15: {
    				playTrack(index);
    				break;
    			}
    			case 16: {
    				// Pause.
    				if (audioService != null) {
    					// Pause and stop act only when the service is playing this list and the
    					// chosen row is its current track; any other row is ignored.
    					if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    						audioService.startIndex = 0;
    						audioService.setAutoPlay(false);
    						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    						startService(intent);
    					}
    				}
    				break;
    			}
    			case 17: {
    				// Stop.
    				if (audioService != null) {
    					if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    						audioService.startIndex = 0;
    						audioService.setAutoPlay(false);
    						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    						startService(intent);
    					}
    				}
    				break;
    			}
    			case 18: {
    				// Seek to start.
    				if (audioService != null && playlist != null) {
    					boolean posChanged = false;
    					// For the playing track the service seeks to 0 and the stored progress is
    					// reset; for any other track only the progress held by the cache service
    					// is reset. Rows are redrawn only when one of these happened.
    					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    						audioService.startIndex = 0;
    						audioService.setAutoPlay(false);
    						audioService.seekTo(0);
    						if (cacheService != null) {
    							cacheService.setProgress(playlist.getUri(index), 0);
    						}
    						posChanged = true;
    					} else if (cacheService != null) {
    						cacheService.setProgress(playlist.getUri(index), 0);
    						posChanged = true;
    					}
    					if (posChanged) {
        					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        					if (adapter != null) {
        						adapter.notifyDataSetChanged();
        					}
    					}
    				}
    				break;
    			}
    			case 19: {
    				// Delete file.
    				if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
    						// Deletion goes straight to a bound cache service or else through a
    						// DELETE intent to AudioCacheService, so it does not depend on the
    						// binding being up.
    						if (cacheService != null) {
    							cacheService.deleteCachedFile(selectedItem.uri);
    						} else {
    							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", selectedItem.uri);
    							startService(intent);
    						}
						}
    				}
    				break;
    			}
    			default:
    				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Order matters: the controls stub is inflated before any button is looked up, the
	 * RecyclerView and its layout manager exist before a playlist can be shown, and saved state is
	 * read before the playlist source is chosen, because that choice depends on the restored
	 * flags.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197501_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID tells the stub not to assign an id, so the inflated root keeps the id from its
			// own layout; if inflation returns nothing the stub is hidden.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The null checks let these fields be set already; updatePlayPauseButtons looks them up
		// the same way.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppStrings.getLabelId(this);
		}

		// True when a track-info lookup was in progress at save time; it makes the playlist load
		// below use a maximum age of 0.
		boolean showingTrackInfoWasSaved = false;

		// Initialize flags for deferred work based on saved instance state.
		if (savedInstanceState != null) {
			// Restores the track-info dialog fields and the lookup in progress, so a recreated
			// activity can show the same dialog again; the keys match those written in
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfoWasSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is reapplied only when a status text was saved.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		reloadOnConnect = false;

		// When the playlist manager is already working on this list, no second load starts. On a
		// fresh start the expandable flags are computed; after recreation they come from the
		// bundle. If the manager is expanding, the refresh spinner is started, or deferred until
		// the menu exists.
		if (Audio197501_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio197501_track_types, R.array.Audio197501_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio197501_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197501_track_types, R.array.Audio197501_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The default maximum age is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it
				// drops to 0 when a track-info dialog was showing or its lookup was running at
				// save time.
				long maxAge = (showingTrackInfo || showingTrackInfoWasSaved) ? 0 : 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			} else {
				// Lists that need no expansion are built directly from the four resource arrays
				// with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio197501/playlist_671081_627090_197501";
				builder = builder.addTracks(this, R.array.Audio197501_track_files,
						R.array.Audio197501_track_titles,
						R.array.Audio197501_track_descriptions,
						R.array.Audio197501_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Tints the controls with the toolbar theme's text colour; onToolbarSwatchReady may
		// repaint them later with the colour it receives.
		applyToolbarColors(-1);
	}

	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

    /**
     * DIALOG_TRACK_INFO builds the info dialog around a freshly inflated view kept in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll position
     * from. DIALOG_PROGRESS_GETTING_TRACK_INFO builds an indeterminate progress dialog whose
     * lookup starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
	    	case DIALOG_TRACK_INFO: {
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dlg, int which) {
	    				// Closing the info dialog by its button or by cancelling clears
	    				// showingTrackInfo, so later saves record it as closed and onPrepareDialog
	    				// stops filling it.
	    				showingTrackInfo = false;
	    			}
	    		};
	    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    				showingTrackInfo = false;
	    			}
	    		};
	    		result = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(listener).a(cancelListener).b();
	    		break;
	    	}
	    	case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
	    	    final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a lookup runs stops the task and removes the dialog, so
						// the next showDialog builds a fresh one; with no task pending, cancelling
						// leaves pendingTrack and the dialog instance in place.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				result = progressDialog;
				break;
	    	}
	    	default:
	    		result = super.onCreateDialog(id);
	    		break;
        }
        return result;
    }

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * is kept only when needRefreshAction is set, and its reference is stored so startProgress can
	 * replace it with a spinner; a spinner requested earlier is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running lookup and forgets the pending track, then stops blinking and drops
		// the service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
	}

    private View trackInfoView;

	/**
	 * Shuffle items leave result false, so the superclass also receives them after the mode
	 * changes. Repeat items return true only when a playlist exists; without one the mode is not
	 * changed and the superclass gets the item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// The scroll position and state are stored first, then the manager re-expands the list
			// from the resources and the spinner starts.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				result = true;
				break;
			}
			// The service's now-playing text is preferred unless it equals the "no track" string,
			// and the current item's URI is appended when the item asks for it. Without a service
			// track the local list's current item is used; with neither, the text names the app.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningToText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Stores the scroll position, playback state and current index each time the activity leaves
	 * the foreground.
	 */
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	AudioItem pendingTrack;

	/**
	 * Picks how to fetch track info for pendingTrack. A live stream is queried with
	 * MetadataFetchTask unless its URI equals lastBadHtml, in which case the dialog opens at once
	 * with empty metadata. A bundled asset is opened as a file descriptor and read by
	 * AssetInfoTask; any other URI goes to RemoteTrackInfoTask. A null pendingTrack posts
	 * AudioNoTrackRunnable instead.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
				AudioItem item = pendingTrack;
				if (item != null) {
					boolean live = item.type.isLiveStream();
					if (live) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrack = item;
							AudioLookupCallback listener = new AudioLookupCallback(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrack = item;
						AudioFetchCallback listener = new AudioFetchCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								String uri = item.uri;
								// The asset path joins the playlist folder and the item URI when
								// the folder is non-empty, for example folder "tracks" and URI
								// "a.mp3" give "tracks/a.mp3"; otherwise the URI is used as it is.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								// When the asset cannot be opened, the pending lookup is cleared
								// and an error runnable is posted to the handler, so it runs after
								// this method returns.
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new AudioTrackErrorRunnable(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new AudioNoTrackRunnable(this));
					}
				}
				break;
			}
			// Fills the info dialog only while showingTrackInfo is set. Each optional field
			// (artist, album, year, stream details, description) shows its heading, divider and
			// text when non-empty and hides all three with GONE otherwise; a missing title shows
			// the "no title" string.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; trackInfoScrollY comes from the saved state after
								// recreation and is 0 for a newly shown dialog.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences, so the menu shows the
	 * current choice each time it is prepared.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from requestStorageForSetting; on a grant the sound is
	 * set for the track index held in pendingRequestArg. A denial or an empty result sets nothing,
	 * and the pending pair is cleared in every case.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
    		case SET_AS_RINGTONE: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
    			}
    		    break;
    		}
    		case SET_AS_NOTIFICATION: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
    			}
    		    break;
    		}
    		case SET_AS_ALARM: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
    			}
    		    break;
    		}
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

	/**
	 * Only expandable lists are refreshed on return: the ad is refreshed, a manager status of
	 * EXPANDED starts a new expansion, SAVED reloads the file with the one-day maximum age, and
	 * any other status leaves the list as it is.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio197501_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 * 24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	protected void onResume() {
		super.onResume();
	}

	private boolean retainingInstance;

	/**
	 * Called while the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read only while it is showing; otherwise no TrackInfoScrollY
	 * is written and onCreate restores 0 through its default. The remaining keys are written
	 * unconditionally, null strings included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds SoundboardService with a START intent unless a binding exists or is pending;
		// bindRequested covers the gap before onServiceConnected, so onStart does not bind again
		// while an earlier request, its own or playTrack's, is still waiting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
			audioIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which onStop restores after
		// unregistering it.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever audioService is set at this point; onServiceConnected calls it again once
		// the binding is up.
		updateSeekBar();
	}

	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving one.
		if (playlistExpandable) {
			if (!Audio197501_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		// The player binding is released whether it completed or is still pending, and both flags
		// are reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached title view and seek bar makes the next updateSeekBar look them up
		// again and set the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner and forgets any deferred spinner request.
		stopProgress();
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatchColor of -1 means no swatch colour. The textColor value, -1 included, goes to
		// applyToolbarColors, where -1 means use the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Sets our current index first, then takes the item from the adapter at that index; only with
	 * both an item and a service is the list pushed into the service and a play intent with the
	 * index sent. Without a service only the local index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Load the service with our playlist and reset its start index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view makes the next updateSeekBar set the title from the
			// service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind; otherwise the controls are
			// refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry carries the track index as its item id and the action as its group id, which
		// onContextItemSelected reads back. The track-info entry appears only when the index
		// yields an item; an invalid index or a null playlist leaves the menu empty.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only when hasTelephony() is true. That holds when there
				// is no TelephonyManager or when its phone type is not PHONE_TYPE_NONE.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces ours, keeps the
	 * current shuffle and repeat modes, is synced into the service and shown, and a loaded one is
	 * also saved. NOT_LOADED falls back to expanding from the resources, and ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String theAction = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(theAction)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list: true when the service holds no list or one matching ours, and the service
				// then also gets the new list below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio197501_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isPlaying) {
						// Load the service with our playlist and reset its
						// start index.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.stop();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(theAction)) {
				expandPlaylist();
			} else if ("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(theAction)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio197501_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a list arrived.
				stopProgress();
			} else if ("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(theAction)) {
			} else if ("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.broadcast.ERROR".equals(theAction)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus pStatus = PlaylistStatus.valueOf(playlistStatus);
					switch (pStatus) {
    					case ERROR_EXPANDING: {
    						stopProgress();
    						break;
    					}
    					default:
    						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the manager a playlist built with this list's id, modes and owner but no tracks added,
	 * then passes the resource arrays to expand from and the file to save into afterwards. The
	 * spinner runs until an EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio197501_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio197501/playlist_671081_627090_197501";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio197501_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197501_track_files);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197501_track_titles);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197501_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197501_track_types);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197501_playlist.json");
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startProgress();
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age; the outcome comes
	 * back through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.LOAD", null, this, Audio197501_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197501_playlist.json");
		loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				// Shuffle on only changes the tint and keeps the current drawable; the other modes
				// also reset the drawable.
				case SHUFFLE: {
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Shuffles our list when switching to SHUFFLE and updates the service's list too. If the
	 * service adopted our instance on connect, hasSameOrder holds after our shuffle, so one
	 * shuffle serves both. The mode is stored with commit, which writes synchronously, and a toast
	 * appears only for non-empty feedback, which menu selections do not pass.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service's list unless it is our own, already shuffled, list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary tint,
	 * OFF and anything else with the dimmer secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * The service is told first, then our list, the indicator and the preferences follow; a
	 * missing service or playlist only skips its own step, and the choice is still stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * The preferences file decides, and a missing key gives OFF. The playlist, service and OFF
	 * fallbacks below are reached only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key gives SEQUENTIAL; the fallbacks below apply only without a preferences
			// object.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	/**
	 * Records the request, then: with storage access already granted the sound is set at once and
	 * the request cleared; otherwise the system prompt is shown, after a rationale dialog when the
	 * platform says one is due, and onRequestPermissionsResult finishes the job using the request
	 * code.
	 */
	private void requestStorageForSetting(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestArg = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
								// The prompt reuses pendingRequestCode, still the sound type, so
								// the result can be matched to it.
								ActivityCompat.requestPermissions(Audio197501.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_AS_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Explains the need, then on confirmation opens the system screen where this package can be
	 * allowed to change system settings; onActivityResult picks the request up again. Declining or
	 * cancelling clears it.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestArg = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * Writing system settings needs a runtime grant only from Android 6.0 (API 23); earlier
	 * versions report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A color of -1 takes the toolbar theme's text colour, keeping the previous primaryTint when
	 * no toolbar theme is set. secondaryTint is the theme's inactive variant of primaryTint, or
	 * primaryTint itself without a theme. Transport buttons and time labels get the primary tint,
	 * the shuffle and repeat indicators the secondary one until their update methods repaint an
	 * active mode.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryTint = color;
		}
		secondaryTint = primaryTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryTint);
		}
	}

	/**
	 * The spinner needs the refresh item; before onCreateOptionsMenu has stored it, the request is
	 * only marked pending.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * A titled item gives the title plus a bracket of its non-empty artist, album and year joined
	 * with ", ", for example "Song (Band, 1999)" when the album is empty, then the URI when the
	 * item should share it. An untitled item gives its URI or an empty string. The result always
	 * passes through the listening_to format.
	 */
	private String buildListeningToText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * statusText is kept even when no title view exists, so the value saved in the bundle follows
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Only user drags act; the service seeks only when it is playing this list, while the time
	 * label follows the thumb whenever a service exists.
	 */
	private void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service plays this
	 * list; the maximum is the track duration, a position or duration of -1 shows "0:00", and the
	 * progress updater is posted while playing. The change listener is reattached each time and
	 * the play and pause buttons follow the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no title view is cached, which
					// playTrack and onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						Audio197501.this.onProgressChanged(seekBar, progress, fromUser);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing this list; in every other case play is shown
	 * instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean reallyPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (reallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The first call creates a PlaylistAdapter for the playlist with this activity's row layout;
	 * later calls swap the list inside the existing adapter. The scroll position saved by
	 * savePlaylistState is then restored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197501));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With reloadOnConnect set, the first track plays when the service is stopped, or
			// paused on a different list; a service paused on this list is left alone. The flag is
			// cleared either way.
			if (reloadOnConnect && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				reloadOnConnect = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is since NO_POSITION is -1, plus the
	 * playback state and current index, in this activity's own preferences file.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
	 * This needs mounted external storage and a track that is not live. A ringtone also needs
	 * hasTelephony() to be true; notification and alarm sounds do not. SetRingtoneService does the
	 * work, and SetRingtoneReceiver receives its broadcasts.
	 */
	private void setAsSound(int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An invalid index is treated like a missing item and shows an error toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					boolean live = item.type.isLiveStream();
					if (live) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused and given new text instead of a new Toast per message; null and empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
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
	 * Drops every broadcast unless the service is playing this list. State changes update the
	 * title, time, blink timer and buttons and then redraw the rows; position changes move the
	 * seek bar; now-playing text and errors go to the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					// The state extra must name one of AudioService.PlaybackState's constants.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing resets the bar and time to zero and shows the buttons as
						// playing before audio starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							break;
						}
						// updateSeekBar refreshes the duration and title and restarts the progress
						// updater.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;
						}
						// Stopped resets position and time, and clears the title unless it already
						// shows the "no track" string.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						default:
							break;
					}
					// The adapter rebinds every row after any state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					// Empty text is replaced by the "no track" string.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						// While stopped, clear the title unless "no track" is shown.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without one changes
					// nothing.
					String error = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set when a bind is requested and cleared in onStop; onStart skips binding while it is true.
	 */
	private boolean bindRequested = false;

	/**
	 * Makes theList the service's playlist while keeping the service's current track selected in
	 * it. Callers assign playlist = theList first, so the equals check compares the service's
	 * list with the new one. When the service holds a list that does not match theList, the method
	 * returns without touching the service, so that other list keeps playing.
	 */
	private void syncPlaylistToService(Playlist theList) {
		if (audioService != null && theList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Callers have already assigned playlist = theList, so this compares the service's
				// list with the new one; when they are equal the index search is skipped.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(theList)) {
						return;
					}
					// The service list's index is trusted only when its item is the service's
					// current item. Otherwise the current item is searched in theList, first as an
					// item and then by URI; a current item at position 5 of theList gives index 5,
					// and an index that isValidIndex rejects leaves theList's index unchanged.
					int listIndex = servicePlaylist.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							listIndex = theList.indexOf(currentServiceItem);
							if (listIndex == -1) {
								listIndex = theList.indexOfUri(currentServiceItem.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					if (theList.isValidIndex(listIndex)) {
						theList.setCurrentIndex(listIndex);
					}
				}
				// The new list takes over the service's playback state.
				theList.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service holds no list, which is then simply handed theList.
			audioService.setPlaylist(theList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The manager receives the list through its static current playlist, set before the SAVE
	 * intent that names the file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197501.PlaylistManager.action.SAVE", null, this, Audio197501_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197501_playlist.json");
		Audio197501_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * False without a bound cache service or with a null or empty URL; otherwise the cache
	 * service's path for the URL is checked on disk.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * The running track-info lookup, cleared by showTrackInfo, by cancelling the progress dialog
	 * and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Saved and restored with the instance state; volatile, so a value stored from another thread
	 * is seen by readers on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * False for a null URL or one equal to lastBadHtml; onPrepareDialog then skips the lookup and
	 * shows empty metadata.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending lookup is cleared at once, and the dialog work is posted to handler so it
		// runs on the main thread.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed, not only dismissed, so the next lookup
					// builds a new one.
					removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

					// Metadata is compared by reference with TrackMetadata.empty(). With real
					// metadata the song title goes two line breaks below the item title, and the
					// stream block lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero online value counts as online.
						String onlineLabel = (metadata.online != 0)
								? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineLabel + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so those rows are hidden in
					// the dialog; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog, because onPrepareDialog fills the view only while it
					// is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Brings the cache states of the playlist's items in line with the player.
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio197501 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a cache service nothing changes. With a player service each
			// item's cache state is reconciled with playback; without one only stale downloaded
			// flags are cleared.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, current is AudioItem.empty(). isCurrent
					// is then never acted on, because every use also needs playingThis.
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag is dropped when caching is off or the cached
								// file is missing.
								if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								// An item left as PLAYING or STREAMING is set to STOPPED when it
								// is not the current item of the list the service plays, such as a
								// track the service has moved away from.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only with auto-download on, and never for
								// live or non-downloadable items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the playing list gets STREAMING or PLAYING while
							// playing, depending on isStreaming, and PAUSED while paused; in any
							// other state its status stays as set above.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// changed tells onPostExecute whether any cache entry was touched.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
