/*
 * Shows a list of audio tracks, plays them through a bound audio service, and offers per-track
 * actions: ringtone, notification or alarm sound, share, track info and caching. The track list
 * comes from one of two places. An expandable list is loaded or expanded by
 * Audio197510_PlaylistManager, which answers with broadcasts handled in PlaylistManagerReceiver.
 * Any other list is built directly from four resource arrays. onStart binds the audio service and
 * registers three receivers, and onStop undoes both and saves the list. Shuffle and repeat modes
 * live in one named SharedPreferences file and are pushed to both the local list and the service's
 * list. Track info uses the legacy showDialog flow, with its fields kept on the activity so they
 * survive recreation through the saved instance state.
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
 * Acts as click listener for every transport button and as the row-click and context-menu listener
 * handed to each PlaylistAdapter it creates in refreshTrackList, so these callbacks all arrive on
 * this one instance.
 */
public class Audio197510 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Action, broadcast and extra names for talking to the playlist manager service. Requests go
	 * out with the ACTION names and the EXTRA keys, and results come back as the BROADCAST names
	 * registered in onStart. The extra keys use their own prefix, separate from the intent prefix.
	 */
	private static final String PLAYLIST_INTENT = "com.mivorio.dev627090.app671081.Audio197510.PlaylistManager";
	private static final String PLAYLIST_ACTION_PREFIX = PLAYLIST_INTENT + ".action.";
	private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "SAVE";
	private static final String PLAYLIST_BROADCAST_PREFIX = PLAYLIST_INTENT + ".broadcast.";
	private static final String PLAYLIST_BROADCAST_ERROR_ACTION = PLAYLIST_BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_BROADCAST_LOADED_ACTION = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED_ACTION = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_SAVED_ACTION = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_EXPANDED_ACTION = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev627090.app671081.PlaylistManager.extra.";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * File name sent with every LOAD, EXPAND and SAVE request, so all three operate on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio197510_playlist.json";
	private static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Names shared with the audio service, the cache service and the ringtone service. The five
	 * BROADCAST names here are the ones AudioServiceReceiver is registered for in onStart.
	 */
	private static final String AUDIO_ACTION_START = "com.mivorio.dev627090.app671081.audio.action.START";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev627090.app671081.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev627090.app671081.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.mivorio.dev627090.app671081.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev627090.app671081.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev627090.app671081.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev627090.app671081.extra.AUTOPLAY";
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev627090.app671081.broadcast.ERROR";
	private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.mivorio.dev627090.app671081.AudioCache.action.DELETE";
	private static final String RINGTONE_BROADCAST_SET_ACTION = "com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_BROADCAST_ERROR_ACTION = "com.mivorio.dev627090.app671081.SetRingtoneService.ERROR";
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Ids for the legacy showDialog mechanism. The progress dialog's onPrepareDialog starts the
	 * fetch, and the info dialog is shown once the fetch result is stored.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for the track context menu. onContextItemSelected switches on the group id, while
	 * the item id carries the track index. onCreateTrackContextMenu adds only the track info,
	 * ringtone, notification, alarm and share groups; the other ids are handled if a menu supplies
	 * them.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_STOP_CACHING = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_START = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Used as runtime-permission request codes and also stored in pendingRingtoneType.
	 * setRingtoneOrPermission and onRequestPermissionsResult each map them back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * -1 means the label resource id has not been looked up yet; onCreate resolves it once through
	 * AppStrings.getLabelId.
	 */
	int appNameId = -1;
	private static boolean isFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state and compared against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Both pending fields are -1 when no ringtone request is in progress. They are set before a
	 * permission round trip and reset to -1 once it ends in any way.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	private int activeTintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;
	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound becomes true in
	 * onServiceConnected. onStart binds only when both are false, so a pending bind is never
	 * repeated.
	 */
	private boolean serviceBinding, serviceBound = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track-info callbacks rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int lastRotation = -1;

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Runs when the user comes back from the system write-settings screen. If the permission is
	 * now granted and a request was recorded, the stored PERMISSION_REQUEST_* code and track index
	 * are replayed through setRingtoneOrPermission, which goes on to check storage permission.
	 * Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneOrPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// Permission declined
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id of the transport controls wired up in onCreate. Views with other
	 * ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and starts it on the
				// playlist's current index. When there is no playlist, index 0 is sent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is running this playlist, previous and next are forwarded as
				// service actions. Otherwise only the local cursor moves, and every row is redrawn
				// so the highlighted track follows it.
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the persisted shuffle mode rather than the playlist field, so
				// it flips whatever was last stored. SEQUENTIAL becomes SHUFFLE, and anything else
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, each step persisted and announced with a toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores the track-info and menu flags from the saved state,
	 * then obtains the playlist. If the manager service is not busy, it either requests a load of
	 * the expandable list or builds the list from resource arrays. If the manager is busy, it only
	 * sets the menu flags and shows the refresh spinner when expansion is running. It ends by
	 * recording the display rotation and applying theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197510_activity_title);

		// Inflate the media controls stub into the layout for this activity
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With the inflated id set to NO_ID, the inflated root keeps the id declared in the
		// music_controls layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Resolve the buttons from the media controls
		if (playButton == null) {
			// The button fields may already be set, so a lookup happens only when a field is still
			// null. updatePlayPauseVisibility does the same lazy lookup later.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The adapter is not attached here; refreshTrackList creates it once a playlist exists, so
		// the list stays empty until then.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppStrings.getLabelId(this);
		}

		// These keys must match the ones written in onSaveInstanceState. A non-null
		// GettingTrackInfo item means a track-info fetch was running when the activity went away.
		boolean retrievingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				retrievingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;

		// When the manager is idle, an expandable list is requested through LOAD. The maximum age
		// sent is 0 while a track-info dialog is shown or being fetched, and 86400000 ms (24
		// hours) otherwise. A list that is not expandable is built synchronously here with the
		// persisted shuffle and repeat modes, then shown.
		if (!Audio197510_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197510_track_types, R.array.Audio197510_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(showingTrackInfo || retrievingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio197510/playlist_671081_627090_197510";

				expander = expander.addTracks(this, R.array.Audio197510_track_files, R.array.Audio197510_track_titles, R.array.Audio197510_track_descriptions, R.array.Audio197510_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshTrackList();
			}
		} else {
			// On recreation the flags were already restored from the bundle. Only a fresh launch
			// recomputes them so that onCreateOptionsMenu keeps or removes the refresh item
			// correctly.
			if (savedInstanceState == null) {
				// Playlist Manager is still working, so set the flags
				// needed for the menus to show properly.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio197510_track_types, R.array.Audio197510_track_files);
				needRefreshAction = playlistExpandable;

			}

			if (Audio197510_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad handling
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take the active tint from the toolbar theme instead of a supplied
		// colour.
		applyColors(-1);
	}

	/**
	 * The share item is pinned to the action bar when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true. If
	 * startRefreshAnimation ran before the menu existed, startProgressWhenReady is set, and the
	 * spinner is started here once the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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

		// Cancels any running track-info fetch so that its callback cannot show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		// Release references to avoid memory leaks
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Set up for sharing
			String shareText = "";

			// Share text prefers the service's now-playing text, skipped when empty or equal to
			// no_track, followed by the current item's uri when shouldShareUri allows it. For
			// now-playing text "Song A" with a shareable uri, the result is listening_to filled
			// with "Song A", then a space and the uri.
			if (audioService != null && audioService.hasTrack()) {
				String statusMessage = audioService.getNowPlayingText();
				if (statusMessage != null && statusMessage.length() > 0 && !statusMessage.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, statusMessage);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.shouldShareUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
			} else {
				// Without a service track, the text is built from the playlist's current item. A
				// current index of -1 means none, and the text stays empty.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}
			}

			// An empty text falls back to listening_to filled with the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
			}

			// Finally, send the intent to share the text
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh first stores the scroll position and playback state, so that
			// refreshTrackList can restore the row once the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		// The shuffle items leave handled false, so the final return also passes them to super.
		// The repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the first fully visible row and the playback state each time the activity leaves
		// the foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable list is refreshed according to the
		// manager's last status. EXPANDED triggers a new expansion. SAVED triggers a reload if the
		// saved copy is older than 86400000 ms (24 hours).
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio197510_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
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

	private boolean retainingConfig = false;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Writes the same keys that onCreate reads. The scroll offset of the info dialog is read
		// from the live view only while the dialog is showing; otherwise the last stored offset is
		// kept.
		if (pendingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from PodcastPreferences on every start, so a change made
		// elsewhere takes effect the next time the activity becomes visible.
		playbackSource = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				// Binds with the START action and BIND_AUTO_CREATE, which creates
				// SoundboardService if needed. audioService stays null until onServiceConnected,
				// so every service call in this class checks for null.
				serviceBinding = true;
				Intent serviceBindingIntent = new Intent(AUDIO_ACTION_START, null, this, SoundboardService.class);
				serviceBindingIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				bindService(serviceBindingIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field. This pairing keeps exactly one registration per started period.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			audioServiceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceFilter.addAction(BROADCAST_ERROR_ACTION);
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(RINGTONE_BROADCAST_SET_ACTION);
			setRingtoneFilter.addAction(RINGTONE_BROADCAST_ERROR_ACTION);
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(PLAYLIST_BROADCAST_LOADED_ACTION);
			playlistFilter.addAction(PLAYLIST_BROADCAST_NOT_LOADED_ACTION);
			playlistFilter.addAction(PLAYLIST_BROADCAST_SAVED_ACTION);
			playlistFilter.addAction(PLAYLIST_BROADCAST_EXPANDED_ACTION);
			playlistFilter.addAction(PLAYLIST_BROADCAST_ERROR_ACTION);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Called before the service connects, so the seek bar starts disabled. onServiceConnected
		// calls it again once audioService is set.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved on stop unless the manager is already saving or expanding,
		// so a save never overlaps one of those runs.
		if (playlistExpandable && !Audio197510_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds whenever a bind was requested, even if it never connected, and resets both flags
		// so onStart binds again next time.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (blinkController != null) {
			blinkController.stop();
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove references to prevent memory leaks
		trackTitleView = null;
		// Dropping the cached views forces fresh lookups after restart. A null trackTitleView also
		// lets updateSeekBar repopulate the title from the service.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int retrievedColor, int selectedIconColor) {
		// -1 means no swatch colour was found, so the controls background is left as it was. The
		// icon colour is still applied.
		if (retrievedColor != -1) {
			toolbarColor = retrievedColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(selectedIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		// Handle context menu
		AudioItem item;
		// Nothing is added for an index outside the playlist. The header falls back to a generic
		// title when the slot holds no item, and track info is offered only for an existing item.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_MENU_TRACK_INFO, itemId, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry additionally needs telephony, so devices whose phone type is NONE
			// never see it.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, itemId, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, itemId, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(CONTEXT_MENU_SET_ALARM, itemId, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(CONTEXT_MENU_SHARE, itemId, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Item id -1 is not a track index, so such items go straight to super.
		if (itemId != -1) {
			boolean retValue = true;
			Intent intent = null;
			String shareText = null;
			AudioItem shareItem;

			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE:
				// Each of the three sound options checks the write-settings permission first. If
				// it is missing, the user is sent to grant it and the PERMISSION_REQUEST_* code
				// plus index are remembered. If it is present, setRingtoneOrPermission goes on to
				// the storage-permission check.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setRingtoneOrPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneOrPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneOrPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (showShareOption) {
					if (playlist != null) {
						// Sharing one row uses describeNowPlaying for that item rather than the
						// service's now-playing text. A missing playlist or item shows an error
						// toast instead of starting the share intent.
						shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							shareText = describeNowPlaying(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

				}

				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						// Stores the item and shows the progress dialog. onPrepareDialog for that
						// dialog reads pendingTrackInfoItem and starts the actual fetch.
						pendingTrackInfoItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			case CONTEXT_MENU_CACHE_AND_PLAY:
				AudioItem itemToCache;
				if (playlist != null) {
					itemToCache = playlist.getItem(itemId);
					// Only downloadable items that are not live streams are cached. The bound
					// cache service is used directly when present; otherwise AudioCacheService is
					// started with a DOWNLOAD intent carrying the uri and the autoplay flag (true
					// here, false for plain caching).
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(itemToCache.uri, false, true);
						} else {
							intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, itemToCache.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);
						}
					}
				}

				break;
			case CONTEXT_MENU_CACHE:
				if (playlist != null) {
					itemToCache = playlist.getItem(itemId);
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(itemToCache.uri, false, false);
						} else {
							intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, itemToCache.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}

				break;
			case CONTEXT_MENU_STOP_CACHING:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			case CONTEXT_MENU_PLAY:
				playTrackAt(itemId);
				break;
			case CONTEXT_MENU_RESUME:
				playTrackAt(itemId);
				break;
			case CONTEXT_MENU_PAUSE:
				// If this is the track we're playing, pause it. Otherwise ignore.
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is running. For any other row the menu choice does
					// nothing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				// If this is the track we're playing, stop it. Otherwise ignore.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_FROM_START:
				// For the current track, play-from-start seeks the service to 0 and resets the
				// cache progress to 0. For any other track only the cache progress is reset, and
				// only when the cache service is bound. Rows are redrawn only when something
				// changed.
				boolean listShouldRefresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Current track: cancel any cache timer and go
						// back to the start of the track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						listShouldRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							listShouldRefresh = true;
						}
					}

					if (listShouldRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(itemId);
					if (itemToDelete != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(itemToDelete.uri);
						} else {
							intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, itemToDelete.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				retValue = super.onContextItemSelected(item);
				break;
			}

			return retValue;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;
		TextView textView;

		// Runs on every showDialog. For the info dialog it copies the stored fields into the
		// inflated view. Each of the artist, album, year, stream-status and description sections
		// hides its heading, line and text together when its value is null or empty. An empty
		// title shows the track_has_no_title string instead.
		switch (id) {
		case(DIALOG_TRACK_INFO): {
			if (showingTrackInfo && trackInfoView != null) {
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog content has been
							// laid out. A ScrollView limits scrollTo to the size of its laid-out
							// child, so restoring trackInfoScrollY any earlier could fall short.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			// Live streams fetch stream metadata unless this uri is the one that last failed.
			// Other tracks read tag info, either from a bundled asset or from a remote uri. Every
			// success path ends in a dialog swap, removing the progress dialog and showing the
			// info dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.LoadCallback streamTaskHandler = new MetadataFetchTask.LoadCallback() {

							@Override
							public final void onLoaded(TrackMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(String streamUri, int errorCode) {
								// Only non-connection errors record the uri in lastBadHtml. A
								// later request for the same stream then skips the fetch and shows
								// empty metadata, while a connection failure can be retried.
								if (errorCode != MetadataFetchTask.ERROR_CONNECTION) {
									lastBadHtml = item.uri;
								}
							}
						};

						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamTaskHandler);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener trackInfoTaskHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Clears the pending state and removes the progress dialog before
							// storing the result. A null info yields empty artist, album and year,
							// so those sections are hidden.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							// Show the track info now that we have it.
							trackInfoTitle = info != null ? info.title : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						// Read the track info from the bundled asset
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskHandler);
						// The asset path is prefixed with the playlist's folder when that folder
						// is non-empty. Folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; with
						// no folder the uri is used as is.
						trackInfoTask = assetTask;

						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + url;
							} else {
								path = url;
							}

							// openFd throws IOException when the asset cannot be opened. The catch
							// below then shows the dialog with empty metadata, posted to the
							// handler.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoTaskHandler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// No pending track info item
				if (handler != null) {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed. The removal is posted because this code runs while that very dialog
					// is being prepared.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Each dialog is created once and reused by showDialog until removeDialog discards it. The
		// inflated info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its children.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.c.a builder = new android.support.v7.app.c.a(Audio197510.this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both listeners passed to the builder clear showingTrackInfo, so a
							// dismissed dialog is not reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.b();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running fetch, forgets the
					// pending item and discards the dialog, so the next request builds a fresh
					// one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		// Handle shuffle option check mark
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Both submenus get a check mark on the entry matching the persisted mode, not the
				// playlist field. An unexpected repeat value checks the OFF entry.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleItem = subMenu.findItem(menuItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Handle repeat option check mark
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
				}

				MenuItem repeatItem = subMenu.findItem(menuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void loadPlaylistIfStale(long maxAgeMilliseconds) {
		// Sends a LOAD request with the file name and maximum age. The answer arrives as a LOADED
		// or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
		Intent playlistIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio197510_PlaylistManager.class);
		playlistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. If the service has a playlist,
		// its playback state is always copied onto the new one, and for a differing but matching
		// list the service's current track is located in it. The new playlist then replaces the
		// service's with startIndex reset to 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				if (!servicePlaylist.equals(playlist)) {
					// Playlists are not identical; leave the service alone
					// unless they are equivalent (same tracks).
					if (!servicePlaylist.matches(newPlaylist)) {
						// A service list that does not match the new one is left untouched, and
						// that includes its playback state.
						return;
					}

					// Find the service's current track in the new playlist
					int newCurrentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at that index is the one
					// the service is playing. Otherwise the playing item is searched in the new
					// list by identity, then by uri. For example, if index 3 holds a different
					// item, indexOf and then indexOfUri are tried; if both give -1, the new list
					// keeps its own index.
					if (newCurrentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentTrack = newPlaylist.indexOf(currentItem);
							if (newCurrentTrack == -1) {
								newCurrentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newCurrentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(newCurrentTrack)) {
						newPlaylist.setCurrentIndex(newCurrentTrack);
					}
				}

				// Copy playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Replaces the activity's list with the one the manager loaded, applies the persisted
			// modes, syncs the service, redraws the list and icons, and saves. If the service was
			// paused on this list, the time display starts blinking.
			if (PLAYLIST_BROADCAST_LOADED_ACTION.equals(action)) {
				// Evaluated before the playlist field is replaced, because matches must compare
				// the service's list with the old local list. A service with no list counts as
				// running it.
				boolean audioServiceIsRunningPlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio197510_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();

					if (audioServiceIsRunningPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Playback is paused, so blink the current time indicator.
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if (PLAYLIST_BROADCAST_NOT_LOADED_ACTION.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt by expansion. That answer
				// comes back as the EXPANDED broadcast.
				expandPlaylist();
			} else if (PLAYLIST_BROADCAST_EXPANDED_ACTION.equals(action)) {
				// Same hand-over as LOADED, but without the explicit save, since expandPlaylist
				// asks the manager to save after expanding. The spinner is stopped even when the
				// manager returns no playlist.
				boolean audioServiceIsRunningPlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio197510_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (audioServiceIsRunningPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Refresh complete
				stopRefreshAnimation();
			} else if (!PLAYLIST_BROADCAST_SAVED_ACTION.equals(action) && PLAYLIST_BROADCAST_ERROR_ACTION.equals(action)) {
				// The status extra holds a PlaylistStatus constant name, and valueOf throws for
				// any other string. Only ERROR_EXPANDING stops the spinner.
				String statusResult = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusResult != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusResult);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// If refresh error occurred, stop the refresh
						// animation
						stopRefreshAnimation();
						break;
					default:
					}
				}
			}
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// Moves the local cursor first, but reads the item from the adapter. The index must
			// therefore be valid in the adapter's list, or nothing is played.
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}

		if (item != null) {
			// Start the player service on this track
			if (audioService != null) {
				// Hands the playlist to the service and sends the play action with the explicit
				// index. trackTitleView is then cleared so the next updateSeekBar fills in the new
				// title.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(playIntent);

				trackTitleView = null;

				// If the service connection is not up, the play intent is also used to bind.
				// Otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private String describeNowPlaying(AudioItem item) {
		String titleText;

		// A titled item becomes "title (details)", where the details list album, artist and year
		// in that order, comma-separated, with empty ones skipped. Title "Song" with artist "Band"
		// and year "1999" gives "Song (Band, 1999)". A shareable uri is then appended after a
		// space.
		if (item != null) {
			titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String details = titleText + " (";

					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					titleText = details + ")";
				}

				// Append the link when the item has one
				if (item.shouldShareUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}

					titleText += item.uri;
				}
			} else {
				// Untitled items are described by their uri alone, or by an empty string. Either
				// way the result is wrapped in listening_to, which also happens for a null item.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					titleText = item.uri;
				} else {
					titleText = "";
				}
			}
		} else {
			titleText = "";
		}

		return getString(R.string.listening_to, titleText);
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The check against TrackMetadata.empty() compares references, so only that exact object
		// selects the plain branch. Otherwise the title becomes the item title, two line
		// separators, then the stream's song title when one is present.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners, and bitrate. They appear under the stream-status
			// heading of the info dialog.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked on this path, so onPrepareDialog hides those
		// sections for live streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending state is cleared immediately, while the dialog swap is posted to the
		// main-thread handler. The swap then runs on the UI thread whatever thread called this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// True if the stream address differs from the last one that returned bad HTML
	private boolean isNewBadHtml(String uri) {
		// Returns false for a null uri, so such a stream shows empty metadata without a fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void setRingtone(final int trackIndex, final int ringtoneType) {
		// If external storage is not mounted, do not attempt to
		// set the ringtone.
		String state = Environment.getExternalStorageState();
		// The checks run in this order: external storage mounted, playlist present, item at a
		// valid index, not a live stream, and telephony for the ringtone type. Only when all pass
		// is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is not mounted, so handle this
			Toast.makeText(Audio197510.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item == null) {
					Toast.makeText(Audio197510.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {
						// Can't set a ringtone from a streaming source
						Toast.makeText(Audio197510.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio197510.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// All preconditions satisfied, set up and start the
						// service to run in the background.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(Audio197510.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getRingtoneTypeName(final int type) {
		String retVal;

		// Accepts only the three RingtoneManager types that setRingtone passes; any other value
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			retVal = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			retVal = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			retVal = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retVal;
	}

	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
	 * consumes it, and it survives recreation through the instance state.
	 */
	private boolean startProgressWhenReady;

	private void expandPlaylist() {
		// Seeds the manager's current playlist with a list built from the id and persisted modes
		// but without addTracks. It then sends EXPAND with the four resource array ids, the file
		// name and save-after-expanding set to true, and shows the spinner until the EXPANDED or
		// error broadcast arrives.
		Intent playlistIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio197510_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197510/playlist_671081_627090_197510";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio197510_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio197510_track_files);
		playlistIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio197510_track_titles);
		playlistIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio197510_track_descriptions);
		playlistIntent.putExtra(PLAYLIST_EXTRA_TYPES_RES_ID, R.array.Audio197510_track_types);
		playlistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(playlistIntent);

		// Show the progress indicator while the playlist is expanding
		startRefreshAnimation();
	}

	/**
	 * Null before the options menu is built and whenever the refresh item was removed; the spinner
	 * methods check it before use.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * needRefreshAction decides whether the refresh item survives onCreateOptionsMenu.
	 * playlistExpandable comes from Playlist.isExpandable over the track type and file arrays.
	 */
	private boolean needRefreshAction;
	private boolean refreshOnResume;
	private boolean playlistExpandable;

	private void startRefreshAnimation() {
		// With the menu item available, the spinner action view replaces it at once; otherwise the
		// request is deferred through startProgressWhenReady.
		if (refreshMenuItem != null) {
			// We have the refresh menu item and can show the
			// progress indicator right now.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// The menu hasn't been created yet, so set a
			// flag to start the indicator when the option
			// menu is created.
			startProgressWhenReady = true;
		}

	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The activity's track list. It is null until built or loaded and may be replaced by the
	 * manager's list or by the service's own instance, so most methods check it for null.
	 */
	private Playlist playlist;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_BROADCAST_SET_ACTION.equals(action)) {
				RINGTONE_BROADCAST_ERROR_ACTION.equals(action);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder's reference, then refreshes the seek bar. When the
			// service is paused on this list, the current time display starts blinking.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentAudioServicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty list receives ours. A service with a matching
				// list keeps its own, and both the activity and the adapter switch to that
				// instance so later changes are shared.
				if (currentAudioServicePlaylist == null || currentAudioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(currentAudioServicePlaylist)) {
						// The audio service holds a playlist matching the
						// current one, so use the service's copy.
						playlist = currentAudioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentAudioServicePlaylist);
						}
					}
				}

				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}

			// The icons are refreshed from the persisted modes after every connection, whichever
			// list ended up in use.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the service is pointed at this activity's cache file. On disconnect the
			// bound flag and the cached status are cleared.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectCache("Audio197510_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatus = null;
		}
	};

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current-time view and flips blinkVisible. Callers stop
			// the timer and force the view visible when playback resumes, prepares or stops.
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

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// Stores the first fully visible row, or 0 when none is fully visible, in the activity's
		// own preferences. refreshTrackList scrolls back to it. commit writes synchronously before
		// onPause returns.
		int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listViewIndex == RecyclerView.NO_POSITION) {
			listViewIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listViewIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has no position; the time then shows
					// 0:00. The task reschedules itself every 1000 ms only while the service is
					// playing, so the chain ends on pause or stop.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						// Also update the current time.
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String titleString) {
		// statusText is recorded before the view lookup, so the text is still saved and restored
		// when the view does not exist.
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True only when the service and the playlist both exist and the local list matches the
		// service's list. Transport actions, seeking and all audio-service broadcasts are gated on
		// it.
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop nulls the field. The bar stays disabled unless
		// the service is running this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only while no title view is cached,
					// which is true after playTrackAt or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags update the time label and are forwarded to seekTo only when the
				// service is running this playlist; programmatic updates are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(position);
							}

							setCurrentTime(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF. valueOf returns a constant or throws for an unknown
			// name, so the fallbacks below apply only when the preferences object is null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same scheme as loadRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
			// default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause is visible and play hidden only when the service is playing this playlist; in
		// every other case play shows and pause is hidden.
		boolean isPlayingPlaylist = (isPlaying && isServicePlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio197510_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist to save is set as the manager's
		// current playlist before the request is sent.
		Audio197510_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as its click and context-menu
		// listeners; later calls only swap its playlist. Afterwards the list scrolls to the row
		// saved by savePlaybackState, defaulting to 0.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197510));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore saved state
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listViewIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listViewIndex);
			}
		}

		// Refresh audio playback state
		if (refreshOnResume && playlist != null && audioService != null) {
			// Auto-play from track 0 happens only when refreshOnResume is set and the service is
			// stopped, or is paused on a different list. The flag is cleared afterwards so this
			// runs at most once.
			boolean audioServiceIsRunningPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !audioServiceIsRunningPlaylist)) {
				playTrackAt(0);
			}

			refreshOnResume = false;
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Check if we need to request a permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Can go ahead and check whether we can write settings
			if (!Settings.System.canWrite(this)) {
				// Below API 23 (M) there is no write-settings permission, so the result stays
				// true. From API 23 onward Settings.System.canWrite decides.
				result = false;
			}
		}

		return result;
	}

	private void requestWriteSettingsPermission(int requestType, int itemId) {
		// Remembers the request before showing the dialog. Confirming opens the system
		// write-settings screen for this package, with the result handled in onActivityResult. Any
		// other button or a cancel clears the request.
		pendingRingtoneType = requestType;
		pendingTrackIndex = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// Do nothing
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Do nothing
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setRingtoneOrPermission(int requestType, int itemId) {
		// requestType is one of the PERMISSION_REQUEST_* codes. When storage permission is
		// missing, that code is reused as the permission request code so
		// onRequestPermissionsResult can map it back. When granted, code 1 maps to TYPE_RINGTONE,
		// 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and the pending state is cleared.
		pendingRingtoneType = requestType;
		pendingTrackIndex = itemId;

		// Check if we need to request a permission
		boolean needPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;

		if (needPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Tell the user why we need this permission, and then request
				// it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Do nothing
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRingtoneType, which holds requestType unless
							// another request overwrote it while the rationale dialog was open.
							ActivityCompat.requestPermissions(Audio197510.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Do nothing
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// Request the permission without (much) fanfare.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			}
		} else {
			// Permission already granted
			switch (requestType) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track index is read before the final reset. An empty grantResults array, as on an
		// interrupted request, sets nothing, and the pending request is cleared in every case.
		int trackIndex = pendingTrackIndex;
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// When permission is granted, set the ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// When permission is granted, set the notification sound
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// When permission is granted, set the alarm sound
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasTelephony() {
		boolean retVal = true;

		// If you can't get the phone manager, assume there is a phone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE reports no telephony; a missing TelephonyManager is treated as
		// having a phone.
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// User doesn't have telephony features, so don't offer the option.
				retVal = false;
			}
		}

		return retVal;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The click listeners handed in by callers switch on the which value and clear the pending
		// ringtone request for anything but the positive button. Their cancel listeners clear it
		// too.
		new android.support.v7.app.c.a(this)
		.b(message)
		.a(listener)
		.b(listener)
		.a(cancelListener)
		.b()
		.show();
	}

	private void applyColors(int requestedActiveColor) {
		// With -1, the active tint is read from the toolbar theme's text colour when that theme
		// attribute resolves to a non-zero id; otherwise the current value is kept. The inactive
		// tint is derived from the active one through the same theme. Play, pause, prev, next, the
		// title and both times get the active tint, while shuffle and repeat start with the
		// inactive tint.
		if (requestedActiveColor == -1) {
			int activeThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (activeThemeResourceId != 0) {
				// Set active tint color from toolbar
				this.activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeThemeResourceId));
			}
		} else {
			activeTintColor = requestedActiveColor;
		}

		// Set inactive tint from the toolbar theme if it is found,
		// otherwise to active tint color
		inactiveTintColor = this.activeTintColor;
		int inactiveThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (inactiveThemeResourceId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, inactiveThemeResourceId);
			inactiveTintColor = ThemeUtils.getInactiveColor(themedContext, activeTintColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTintColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTintColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTintColor);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the visible one instead of
			// queuing. Null or empty messages are ignored.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the local list, the icon and the preferences, so that
		// later loads and menu check marks agree with it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces the first, so ALL_TRACKS shows the
				// active tint on the plain repeat icon. ONE_TRACK is distinguished by its own
				// drawable.
				repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Switching to SHUFFLE reorders the local list immediately. The service's list is
			// shuffled only when there is no local list or hasSameOrder says the two orders
			// differ.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// SHUFFLE changes only the tint and keeps whichever drawable is already set.
				shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All broadcasts are ignored unless the service is running this playlist.
			// STATE_CHANGED carries a PlaybackState name, and a missing or unknown name makes
			// valueOf throw.
			if (isServicePlayingPlaylist()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					String stateString = intent.getStringExtra(EXTRA_STATE);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseVisibility(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop the title is blanked unless it already shows no_track. After
						// every state change all rows are redrawn so their state indicators follow
						// the service.
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						// The position defaults to 0 when the extra is missing. The update is
						// skipped when the seek bar is not currently looked up.
						int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						// Also update the current time.
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				} else if (BROADCAST_ERROR_ACTION.equals(action)) {
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null) {
						setTrackTitle(message);
					}
				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

					// Empty now-playing text shows no_track. When the service is stopped and the
					// title is not no_track, the title is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
			}
		}
	}

	private ImageButton playButton, pauseButton;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private SeekBar seekBar;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService cacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheLoader cacheStatus;

	// Track info dialog
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog. It is saved while the dialog is showing and restored by a
	 * posted scrollTo; a new dialog resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo text fields are filled by setTrackInfo or the TrackInfoListener, read by
	 * onPrepareDialog, and saved in the instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Non-null while a track-info fetch is pending. It is saved as a Parcelable so onCreate can
	 * tell that a fetch was interrupted.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it;
	 * null when idle.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True while the info dialog should be visible; saved and restored, and cleared by the
	 * dialog's listeners.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Runs a background pass over the playlist that reconciles each track's cache record with the
	 * file system and the audio service. It returns whether any record changed, and onPostExecute
	 * redraws the rows if so and the task was not cancelled. Cancellation is checked before each
	 * item.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio197510 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;

			// The pass does nothing unless both the playlist and the cache service are present.
			// The Boolean result is then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Whether cached files are kept
				boolean removeIfNotInCache = CacheSettings.isCachingEnabled();

				// Whether queued items are downloaded automatically
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					Playlist currentAudioServicePlaylist = activity.audioService.getPlaylist();
					boolean audioServiceIsRunningPlaylist = activity.playlist.matches(currentAudioServicePlaylist);
					// When the service is running another list, the item returned by
					// AudioItem.empty() stands in for the current item.
					AudioItem currentAudioItem = audioServiceIsRunningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						// Checked more than once
						boolean isCurrentItem = item.isSameAs(currentAudioItem);

						if (activity.cacheService.hasItem(fromUri)) {
							// Clear the cached flag unless the cached file
							// can be found
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								// A downloaded flag is kept only when caching is enabled and the
								// file at the cache path exists. Otherwise the flag is cleared and
								// the pass reports a change.
								boolean keepDownloaded = removeIfNotInCache && activity.cacheService != null &&
										fromUri != null && fromUri.length() > 0 &&
										(new File(activity.cacheService.getPath(fromUri))).exists();
								if (!keepDownloaded) {
									activity.cacheService.setDownloaded(fromUri, false);
									hasChanges = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED items are started when auto-download is enabled, if
							// downloadable and not live. A PLAYING or STREAMING record is reset to
							// STOPPED unless it belongs to the service's current track on this
							// list.
							if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Stop it unless it is the current item of the
								// playlist the service is running
								if (!audioServiceIsRunningPlaylist || !isCurrentItem) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}

						// Handle current item if service is running this
						// playlist
						if (audioServiceIsRunningPlaylist && isCurrentItem) {
							// The current track's record is then set to STREAMING or PLAYING while
							// the service plays, or to PAUSED while it is paused; it is left alone
							// when the service is stopped.
							if (activity.audioService.isPlaying()) {
								// Playing or waiting to play
								if (activity.audioService.isStreaming()) {
									// Streaming
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									hasChanges = true;
								} else {
									// Playing
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									hasChanges = true;
								}
							} else if (activity.audioService.isPaused()) {
								// Paused
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				} else {
					// Without the audio service, only the cached flags are checked
					int itemCount = activity.playlist.size();
					// Without a bound audio service, only the downloaded flags are reconciled; no
					// statuses change.
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (activity.cacheService.hasItem(fromUri)) {
							// Clear the cached flag unless the cached file
							// can be found
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								boolean keepDownloaded = removeIfNotInCache && activity.cacheService != null &&
										fromUri != null && fromUri.length() > 0 &&
										(new File(activity.cacheService.getPath(fromUri))).exists();
								if (!keepDownloaded) {
									activity.cacheService.setDownloaded(fromUri, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			}

			// Wraps the flag in a Boolean, which onPostExecute casts back before deciding whether
			// to redraw.
			return new Boolean(hasChanges);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			if (!isCancelled() && hasChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Uri of the last stream whose metadata fetch failed for a reason other than connection. It is
	 * volatile so the write from the fetch callback is seen by isNewBadHtml, and it is kept in the
	 * instance state.
	 */
	volatile String lastBadHtml;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
}
