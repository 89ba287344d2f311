/*
 * Runs the playlist screen for one fixed set of tracks: it shows them in a RecyclerView, drives
 * playback through a bound AudioService, shows per-track info dialogs and hands tracks to
 * SetRingtoneService as ringtone, notification or alarm sound. The activity keeps its own Playlist
 * in the playlist field. That playlist is built straight from resource arrays, or loaded and
 * expanded by Audio197507_PlaylistManager, which answers with broadcasts to
 * PlaylistManagerReceiver. Most actions first check, through matches(), whether the service's
 * playlist is this one, and only then send play, pause or seek commands or react to service
 * broadcasts. Shuffle and repeat modes are kept in a shared preferences file and re-read by
 * loadShuffleMode and loadRepeatMode. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so service callbacks and broadcasts arrive only between
 * those two calls.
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

public class Audio197507 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper sParentNavigator = new MivorioActivity.ActivityHelper();

	private static final int CONTENT_VIEW_ID = R.layout.audio_main;

	/**
	 * Dialog ids given to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
	 * it or starts the fetch it waits on.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by
	 * requestWriteSettingsThenSetSound; onActivityResult matches on it to resume the set-sound
	 * flow.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/* Permission request codes for the sound types */
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These codes are the permission request codes given to ActivityCompat.requestPermissions.
	 * onRequestPermissionsResult and requestStorageThenSetSound both switch on them to pick the
	 * RingtoneManager type, so the three must stay distinct.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Used as the group id of each context menu entry, while the entry's item id carries the track
	 * index; onContextItemSelected switches on the group to pick the action. They share values
	 * with the REQUEST_ codes but are never compared with them.
	 */
	static final int CONTEXTMENU_RINGTONE = 1;
	static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
	static final int CONTEXTMENU_ALARM_SOUND = 3;
	static final int CONTEXTMENU_SHARE = 4;
	static final int CONTEXTMENU_INFO = 6;
	static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXTMENU_DOWNLOAD = 12;
	static final int CONTEXTMENU_CANCEL = 13;
	static final int CONTEXTMENU_PLAY_TRACK = 14;
	static final int CONTEXTMENU_RESTART_TRACK = 15;
	static final int CONTEXTMENU_PAUSE_TRACK = 16;
	static final int CONTEXTMENU_STOP_TRACK = 17;
	static final int CONTEXTMENU_RESET_PROGRESS = 18;
	static final int CONTEXTMENU_DELETE = 19;

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Toolbar background colour from onToolbarSwatchReady; it is stored only when the reported
	 * colour is not -1.
	 */
	int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string before the title is blanked.
	 */
	private String statusText;

	/* Bound services */
	private AudioService audioService;
	/**
	 * The three receivers are null while unregistered. onStart creates and registers each one only
	 * when it is null, and onStop unregisters it and sets it back to null, so none is registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects. Download and delete actions fall back to intents
	 * for AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/* Async tasks */
	private CacheSyncTask cacheSyncTask;

	/* Track info variables */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
	 * onPrepareDialog scrolls back to it after layout; a fresh dialog resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog sections, written by fillTrackInfo or the TrackInfoListener and
	 * read by onPrepareDialog. A null or empty value hides its heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, cleared
	 * when a result arrives or the fetch is cancelled, and saved as a parcelable so that onCreate
	 * can tell a fetch was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. The progress dialog's cancel listener and onDestroy cancel it with
	 * interruption and drop the reference.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared by isNewHtml with a live stream's uri; when they are equal, the metadata fetch is
	 * skipped and empty metadata is shown. Being volatile, reads see the latest write from any
	 * thread.
	 */
	volatile String lastBadHtml;

	/* Playlist state */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshListAdapter call starts track 0 and clears
	 * the flag.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/* Recycler view */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/* Other activity state */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu shows the spinner once the refresh item has been found.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * This activity's own playlist. It may be a separate object from audioService.getPlaylist(),
	 * so code compares the two with matches() rather than by reference.
	 */
	private Playlist playlist;
	private AudioCacheLoader cacheObserver;

	/* Layout components */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String id of the app label, filled in onCreate when still -1 and used for the share text
	 * when a track gives none.
	 */
	int appNameId = -1;
	/**
	 * The sound request in flight across the storage rationale dialog, the permission prompt and
	 * the write-settings screen. -1 in either field means none, and every completion or cancel
	 * path resets both.
	 */
	int permissionRequestCode = -1;
	int pendingPermissionTrack = -1;

	/* Player information */
	private PlayerType playerType = PlayerType.STREAM;

	/* Runtime state */
	private Toast toast = null;
	/**
	 * Packed ARGB colours used until applyToolbarColors replaces them from the toolbar theme or
	 * swatch; iconColor tints active controls and inactiveColor tints indicators that are off.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
	 * not bind a second time before onServiceConnected sets serviceBound. onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/* Configured behaviour */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by the blink timer's runnable on each tick to alternate the visibility of the
	 * current-time text.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed, so it posts to the main looper; dialog work from
	 * task callbacks is posted through it to run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, which is cast to
			// AudioService here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player stops the time text from blinking, as the Paused branch of
			// AudioServiceReceiver also does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinkTimer();
			}

			// Three outcomes: if the service already holds a non-empty playlist that matches ours,
			// we adopt the service's object so both share one current index and state. If the
			// service's playlist is null or empty, ours is handed to it. If it holds a different
			// list, nothing changes.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						// Don't start playing; just pick up the state
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// Same hand-over as the matching case, in the other direction: the service
					// receives ours, at start index 0, without auto-play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Force an update of the shuffle and repeat indicators.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own cache file before any hasItem,
			// download or setProgress call uses it.
			cacheService.selectCache("Audio197507_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes it blink.
	 * Nothing happens until that view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service every 1000 ms. It reschedules itself only while isPlaying() is true, so
	 * polling stops on its own after a pause or stop and restarts when updateSeekBar posts it
	 * again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. The bar still gets -1, while
					// the text is forced to 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the listening_to share text as title, then a bracketed artist, album and year, then
	 * the uri. Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)". With no
	 * title, only the uri is used, without brackets. A null item gives the format with an empty
	 * name.
	 */
	private String buildListeningText(AudioItem item) {

		String trackName;

		if (item != null) {
			trackName = item.title;
			if (trackName == null || trackName.length() == 0) {
				trackName = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Brackets appear only when at least one of the three details is present, and
				// commas join only the details that exist.
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// The uri goes after the title, separated by a space, only when the item says its
				// uri should be shared.
				if (item.shouldShareUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		} else {
			trackName = "";
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Second step of setting a sound, after write settings are allowed. It records the request,
	 * then asks for storage permission, showing a rationale dialog first when Android asks for
	 * one. When the permission is already granted, it sets the sound at once and clears the
	 * pending request. Otherwise onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageThenSetSound(int requestCode, int trackIndex) {

		permissionRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which still holds requestCode, so the
								// answer comes back to onRequestPermissionsResult under the same
								// sound type.
								ActivityCompat.requestPermissions(Audio197507.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				});

			} else {
				// No rationale needed, so the system prompt is shown directly; its result also
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already granted: the request code maps to the RingtoneManager type for
			// the track right away.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.LOAD", null, this, Audio197507_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197507_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata shoutcastInfo) {
		// Metadata is used only when it is neither null nor the shared empty instance; the
		// reference comparison relies on TrackMetadata.empty() returning that one object.
		if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
			String lineTerminator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				// A non-empty song title from the stream goes under the track title after two
				// platform line separators.
				trackInfoTitle = item.title + lineTerminator + lineTerminator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The status block reads online or offline from a non-zero online flag, then current
			// and unique listeners, peak, maximum and bitrate, one per line.
			String onlineText = shoutcastInfo.online != 0 ?
					getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			String statusDetail = onlineText + lineTerminator;
			statusDetail += getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineTerminator;
			statusDetail += getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineTerminator;
			statusDetail += getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineTerminator;
			statusDetail += getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
			trackInfoShoutcast = statusDetail;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections for items
		// shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path for a live-stream metadata fetch. The loader and pending item are cleared at
	 * once, while the dialog work is posted to the handler so it runs on the UI thread whatever
	 * thread delivers the result.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastInfo) {

		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds it again on its next use.
					removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
					fillTrackInfo(item, shoutcastInfo);
					// Show the dialog from the top of the content area
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and use the inactive tint. SHUFFLE
	 * keeps the current drawable and uses the active icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both playlists. Ours is reshuffled when shuffle is turned on. The
	 * service's copy gets the mode too, but is shuffled only when hasSameOrder says its order
	 * differs from ours, or when we have no playlist. The mode is then stored for loadShuffleMode,
	 * and a toast is shown only for a non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist existingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (existingPlaylist != null) {
			existingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!existingPlaylist.hasSameOrder(playlist)) {
						existingPlaylist.shuffle();
					}
				} else {
					existingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored by enum name and committed synchronously, so a loadShuffleMode call right
				// after reads the new value.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS to the plain icon, both with the active icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This PorterDuff SRC_IN filter replaces the filter set on the line above, so
					// iconColor decides the final tint.
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service when it is bound and to our playlist when there is one, then it
	 * is shown on the indicator and stored under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener is passed to two builder calls, so each caller's listener switches
	 * on which to tell the buttons apart. The cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmCallback, DialogInterface.OnCancelListener cancelCallback) {

		new android.support.v7.app.c.a(this)
			.b(message)
			.a(confirmCallback)
			.b(confirmCallback)
			.a(cancelCallback)
			.b().show();
	}

	/**
	 * The pause button shows only when the service is playing and its playlist matches ours;
	 * otherwise the play button shows. Exactly one of the two is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingSamePlaylist = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingSamePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingSamePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty uri; otherwise it checks the
	 * file at the cache service's path for that uri.
	 */
	boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, which makes
	 * onPrepareDialog show empty metadata.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. After confirmation
	 * it opens the system write-settings screen for this package, and onActivityResult continues
	 * with requestStorageThenSetSound if the permission was granted.
	 */
	private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {

		permissionRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					default:
						permissionRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Gives the service a new playlist while keeping its place. If the service's playlist is not
	 * equal to ours but matches the new one, the current index is carried over; if it matches
	 * neither, the method returns and leaves the service alone. The service's playback state is
	 * copied and the new playlist handed over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureLoaded();
				if (!existingPlaylist.equals(playlist)) {
					// Is the player's playlist actually the new playlist?
					if (!existingPlaylist.matches(newPlaylist)) {
						// The player is playing a different playlist
						return;
					}
					int index = existingPlaylist.getCurrentIndex();
					// The old index is kept only if it points at the item the service is actually
					// playing. Otherwise the item is looked up in the new list, first as an item
					// and then by uri. Example: the service plays an item whose entry sits at
					// index 6 of the new list, so 6 becomes current.
					if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
						// There is no current index, or it doesn't match the playing track.
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one beyond the new list, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use and then only
	 * has its text replaced.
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
	 * Picks the control colours. -1 means take the icon colour from the toolbar theme's text
	 * colour; any other value is used as is. The inactive colour is then derived from the theme
	 * and the icon colour and used to tint every control. The shuffle and repeat indicators get
	 * the inactive tint here until updateIndicators recolours them.
	 */
	private void applyToolbarColors(int toolbarColor) {

		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			iconColor = toolbarColor;
		}
		// If the theme attribute is missing, the inactive colour stays equal to the icon colour,
		// so indicators look the same whether on or off.
		inactiveColor = iconColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(iconColor);
		}
	}

	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the index must
	 * be valid, the item must not be a live stream, and a ringtone also needs telephony. Each
	 * failure shows a long toast. If all pass, SetRingtoneService gets the item, the playlist
	 * folder and the sound type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only once; the text is dropped when the layout has no total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays one row. The index is set on our playlist, but the item is read from the list adapter,
	 * so a missing adapter or item, or an unbound service, ends the call after that. Otherwise the
	 * service gets our playlist and a play command for the index. It is bound if needed; otherwise
	 * the seek bar is refreshed at once.
	 */
	private void playTrackAt(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updateSeekBar fetch the service's now-playing
			// text, since it sets the title only while this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// onServiceConnected will then refresh the seek bar and indicators;
				// serviceBindRequested stops onStart from binding a second time.
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns the display name for one of the three RingtoneManager types and throws
	 * IllegalArgumentException for any other value; callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String result;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
	 * carrying the id, modes and owner class is stored first as the manager's current playlist.
	 * The EXPAND intent names the four resource arrays and asks for the file to be saved
	 * afterwards. PLAYLIST_EXPANDED or ERROR later hides the spinner started here.
	 */
	private void refreshPlaylist() {

		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197507_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197507/playlist_671081_627090_197507";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio197507_PlaylistManager.writeCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197507_track_files);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197507_track_titles);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197507_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197507_track_types);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197507_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it survives recreation
	 * and feeds the no_track checks.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds the list adapter on the first call and afterwards only swaps in the current playlist.
	 * The row saved by savePlaylistState is then scrolled into view. A pending refresh starts
	 * track 0 only when the service is stopped, or paused on another list, so a paused track of
	 * this list is not replaced.
	 */
	private void refreshListAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197507));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				int scrollPosition = sharedPref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean matchesAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioServicePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The stored name wins. getString returns the OFF default when nothing is stored, so the
	 * playlist, service and OFF fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playback state
	 * and current index when there is a playlist, to this activity's own preferences. onPause and
	 * the refresh menu action call it, and refreshListAdapter reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a playlist matching ours, whether or not it is
	 * playing. Most commands and every AudioServiceReceiver update depend on it.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false,
	 * which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item known, its view is replaced by the progress layout. Before the menu
	 * exists, progressActive records the request so onCreateOptionsMenu can show it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Needs the current-time view, which is only found through setCurrentTimeText; the view is
	 * made visible so the blink starts from a shown state.
	 */
	private void startBlinkTimer() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressActive = false;
	}

	/**
	 * Looks the seek bar up again on every call. It is enabled only while the service holds our
	 * playlist. With a track loaded, it takes the duration as its maximum and the position as
	 * progress, sets the title if needed, and starts the one-second poll while playing. The
	 * listener then seeks only while our playlist is still the active one.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// -1 means no position, shown as 0 and 0:00; otherwise the time text comes
					// from TimeFormatter.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set from code also fires this callback
						// and must not send the player back to its own position.
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Used when playback stops: the bar goes to 0 and the time text to 0:00, looking the bar up if
	 * it was dropped in onStop.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The playlist is stored as the manager's current playlist before the SAVE intent goes out, so
	 * the manager writes this object to the JSON file.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.action.SAVE", null, this, Audio197507_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197507_playlist.json");
		Audio197507_PlaylistManager.writeCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinkTimer() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Re-reads both modes from preferences and redraws both indicators, after the playlist changes
	 * or the colours are reset.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each entry's group is the action and its item id is the row, which onContextItemSelected
	 * decodes. The info entry appears only when the row has an item, and the sound and share
	 * entries depend on the feature switches.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {

		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXTMENU_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Offered only when hasTelephony() is true. setTrackAsSound refuses ringtones in
			// the opposite case, so the two checks must stay in step.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXTMENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXTMENU_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXTMENU_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXTMENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return sParentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen, resultCode is not consulted; the permission is
	 * checked again directly. If granted and a request is still pending, the storage step follows;
	 * if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			// If we have permission to write settings, go on and set the sound
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
					requestStorageThenSetSound(permissionRequestCode, pendingPermissionTrack);
				}
			} else {
				permissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands our playlist to the service and plays its current
	 * index, or 0 without a playlist. Prev and next go to the service only when it holds our list;
	 * otherwise they move our list's cursor and redraw. The shuffle indicator toggles the mode and
	 * the repeat indicator cycles it.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index comes from our playlist's cursor rather than the service, so play
					// resumes this list's track even after the service was on another list.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// A different list is playing - just go to the previous track
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// A different list is playing - just go to the next item
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Reads the stored mode rather than the playlist field, so the toggle follows the
				// same source as the indicator.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Each click moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
				// back to OFF, each with its own toast.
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
	 * The menu item id carries the track index, so -1 goes straight to the base class. Each case
	 * returns true even when its checks stop it from acting, so no other handler sees the click.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {

			case CONTEXTMENU_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is needed first; without it the flow goes through the
					// system screen before the storage permission step.
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_RINGTONE, trackIndex);
					}
				}
				return true;

			case CONTEXTMENU_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;

			case CONTEXTMENU_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSetSound(REQUEST_ALARM_SOUND, trackIndex);
					}
				}
				return true;

			case CONTEXTMENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						// The share text is built from the item. The app name fallback applies
						// only if the built text comes back empty.
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String trackName = buildListeningText(item);
							if (trackName.length() == 0) {
								trackName = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			case CONTEXTMENU_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						item.type.isLiveStream();
						// The progress dialog's onPrepareDialog reads this item and starts the
						// fetch, so the item must be set before showDialog.
						pendingTrackItem = item;
						showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
					}
				}
				return true;

			case CONTEXTMENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams are fetched. The bound
					// service is called directly; otherwise an intent starts AudioCacheService,
					// and the third download argument matches that intent's AUTOPLAY extra.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				return true;

			case CONTEXTMENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case CONTEXTMENU_CANCEL:
				// Cancel needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
					}
				}
				return true;

			case CONTEXTMENU_PLAY_TRACK:
				playTrackAt(trackIndex);
				return true;

			case CONTEXTMENU_RESTART_TRACK:
				playTrackAt(trackIndex);
				return true;

			case CONTEXTMENU_PAUSE_TRACK:
				// Pause and stop apply only when the service holds our list and the chosen row is
				// its current track, so a menu on another row cannot pause a different track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case CONTEXTMENU_STOP_TRACK:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			case CONTEXTMENU_RESET_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the playing track the service seeks to 0 as well, and the saved cache
					// progress is zeroed when the cache service is bound. Other rows reset only
					// the cache progress. The list is redrawn only if something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case CONTEXTMENU_DELETE:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(currentItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the screen and picks the playlist source. It inflates the controls stub, wires the
	 * buttons and list, and restores saved dialog and menu state. If the manager is idle, an
	 * expandable playlist is loaded through the manager and any other is built directly from the
	 * resource arrays. If the manager is busy, its later broadcast supplies the playlist once
	 * onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197507_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			View viewStubInflated = stub.inflate();
			if (viewStubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row count of the list does not change the RecyclerView's own size, so fixed size can
		// be declared.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppStrings.getLabelId(this);
		}
		// True when track info was being shown or fetched before the activity was recreated
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// No automatic play after creation; only a later true value would start track 0.
		pendingRefresh = false;
		// isLoadingOrExpanding reports a job already running, so a second load or build would
		// duplicate it.
		if (!Audio197507_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197507_track_types, R.array.Audio197507_track_files);
			if (playlistExpandable) {
				// Expandable playlists keep the refresh menu item so the user can expand again.
				needRefreshAction = true;
				// Start loading the playlist; the manager expands it if needed
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A playlist that needs no expanding is built here from the four resource arrays
				// and shown at once, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio197507/playlist_671081_627090_197507";
				expander = expander.addTracks(this, R.array.Audio197507_track_files, R.array.Audio197507_track_titles,
						R.array.Audio197507_track_descriptions, R.array.Audio197507_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshListAdapter();
			}
		} else {
			// On a fresh start the expandable flag is worked out here; after recreation it came
			// from the Bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197507_track_types, R.array.Audio197507_track_files);
			}
			if (Audio197507_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
	 * to fill; its button and cancel listeners clear showingTrackInfo so the dialog is not
	 * restored. The progress dialog's cancel listener stops the running task and removes the
	 * dialog. It only acts when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.b();
				break;

			case DIALOG_PROGRESS_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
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

	/**
	 * The share item is pinned to the action bar with its icon when sharing is on and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops any info task, drops the service reference and stops the blink timer; the service
	 * itself is unbound in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopBlinkTimer();
	}

	/**
	 * Share text comes first from the service's now-playing text, unless it equals no_track, plus
	 * the item's uri when it should be shared. Without a playing track it comes from our
	 * playlist's current item. An empty result falls back to the app name. Shuffle cases leave
	 * handled false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.share:

			String trackName = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, title);
				}
				AudioItem playbackItem = audioService.getCurrentItem();
				if (playbackItem != null && playbackItem.shouldShareUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += playbackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = buildListeningText(playlist.getCurrentItem());
			}

			if (trackName.length() == 0) {
				trackName = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.stop:

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			savePlaylistState();
			refreshPlaylist();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a playlist; without one the click goes on to the
			// base class.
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
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saving here stores the scroll row and playback state before the activity can be stopped
		// or killed.
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored fields into the view and
	 * hides each section whose text is empty. For the progress dialog it starts the fetch for
	 * pendingTrackItem. A live stream seen before as lastBadHtml shows empty metadata at once; an
	 * asset is read through its file descriptor; any other track goes to the remote task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so it runs after layout; scrolling before then
						// would have no content height to move through.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
			// A missing pending item closes the progress dialog through the handler below instead
			// of starting a fetch.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio197507MetadataCallback(this, item));
						trackInfoLoader = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					// The listener may be called off the UI thread, so it clears the task state at
					// once and posts the dialog work. A null info, or one without a title, falls
					// back to the item's own title and blank details.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoLoader = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path when set: folder sounds
							// with uri a.mp3 opens sounds/a.mp3, while a null or empty folder
							// opens a.mp3.
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoLoader = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches each stored mode before the menu opens; an unknown
	 * repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant sets the recorded track as the sound type named by the request code. A denial does
	 * nothing, and unknown codes go to the base class. The pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Coming back from the stopped state re-syncs an expandable playlist: a manager status of
	 * EXPANDED triggers a new expansion, and SAVED reloads the file with a maximum age of 86400000
	 * ms, 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio197507_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Recorded before the base class returns its retained object; onPause clears the flag
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog and refresh state so onCreate can rebuild them. The dialog's scroll
	 * offset is captured only while it is showing, and the pending item is saved only during a
	 * fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds to SoundboardService with its START action unless a bind is already done or pending;
	 * onServiceConnected receives it as an AudioService. The three receivers are then registered
	 * for player, set-sound and playlist manager broadcasts, and the seek bar is refreshed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters each receiver. Cached views are dropped and the spinner
	 * hidden, so onStart starts from a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio197507_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			// Unbinding when only a bind request is pending covers a connection that has not
			// called back yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the toolbar and controls colours unchanged; the accent colour
	 * always goes to applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsFrame = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsFrame != null) {
				controlsFrame.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class's content view step.
		setContentView(CONTENT_VIEW_ID);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into updates of this screen. LOADED and EXPANDED adopt the
	 * manager's current playlist with the stored modes, sync it into the service and redraw the
	 * list. NOT_LOADED starts an expansion instead. An ERROR whose status is ERROR_EXPANDING hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes: true when the service is bound and
				// holds no playlist or one matching our old list, so a list belonging to another
				// owner is not replaced. A null service gives false.
				boolean updateAudioService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio197507_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshListAdapter();
					updateIndicators();
					// A loaded playlist is written back to the file; after expansion the manager
					// saves it itself, as the EXPAND intent asked.
					savePlaylistToFile();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinkTimer();
					}
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist file wasn't loaded so ask the manager to expand the playlist.
				refreshPlaylist();
			} else if ("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio197507_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshListAdapter();
					updateIndicators();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev627090.app671081.Audio197507.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service holds our playlist;
	 * otherwise every broadcast is ignored. State changes update the title, buttons, seek bar and
	 * blinking, and then redraw the list. Position, now-playing text and error broadcasts update
	 * the seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}

			if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
				intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is already shown and the time is reset
						// to 0:00 before the first position arrives.
						updatePlayPauseButtons(true);
						startBlinkTimer();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinkTimer();
						// On stop, the title is blanked unless it already shows no_track or was
						// never set.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// leave the no track title in place
						} else {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinkTimer();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text during Stopped is replaced by an empty
				// title, unless no_track or nothing is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// leave the no track title in place
						} else {
							// blank the title in preparation for showing the no_track text
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player, in the background, through
	 * the activity field. Downloaded flags are cleared when the file is gone or caching is off,
	 * queued items are downloaded when auto-download is on, and stale PLAYING or STREAMING states
	 * become STOPPED. The playing item's state is then set from the service.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio197507 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {

			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Items of the playlist the player is playing are treated differently
					boolean playerIsPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() stands in, so
					// isSameAs below matches no row.
					AudioItem activePlaylistItem = playerIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsPlayerMedia = item.isSameAs(activePlaylistItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// With caching disabled, fileExists is false regardless of the
									// disk, so every downloaded flag is cleared.
									boolean fileExists = autoDelete && activity.isCachedFilePresent(uri);
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playerIsPlayingPlaylist || !itemIsPlayerMedia)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active row takes STREAMING or PLAYING while playing, or PAUSED
							// while paused; any other player state leaves its record as it was.
							if (playerIsPlayingPlaylist && itemIsPlayerMedia) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the downloaded flags are checked, since there is
					// no player state to compare against.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = autoDelete && activity.isCachedFilePresent(uri);
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// Boxes whether any cache record changed; onPostExecute redraws the list only in that
			// case.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task does not redraw the list, even if some records had already changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
