/*
 * Runs a list-and-controls playback screen for one fixed set of tracks, whose playback happens in
 * a bound service. onCreate either builds the Playlist at once from four resource arrays or asks
 * Audio197503_PlaylistManager to load or expand it. The manager's broadcasts reach
 * PlaylistManagerReceiver, which hands the result to the service and redraws the RecyclerView.
 * onStart binds the service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Shuffle and repeat modes persist in AUDIO_PREFS, and pendingRequestCode
 * with pendingItemId carry a ringtone request across permission prompts. Track info runs from the
 * context menu through a progress dialog, a background fetch and showTrackInfo to a detail dialog.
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

public class Audio197503 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Names the preferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum names.
	 * getShuffleMode and getRepeatMode read it, and setShuffleMode and setRepeatMode write it. It
	 * is a different file from getPreferences(MODE_PRIVATE), which holds listIndex, playerState
	 * and currentTrack.
	 */
	private static final String AUDIO_PREFS = "com.mivorio.dev627090.app671081.AudioActivity";

	/**
	 * Cache name handed to cacheService.selectCache as soon as cacheConnection reports the service
	 * connected.
	 */
	private static final String CACHE_FILENAME = "Audio197503_cache.dat";

	/**
	 * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is fetched, and
	 * DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 * Storage-permission requests use the codes 1, 2 and 3 instead, and those come back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Non-persistent data
	private Toast toast = null;
	/**
	 * accentColor and tintColor keep this starting value until applyThemeColors replaces them.
	 * toolbarColor is only set by onToolbarSwatchReady.
	 */
	private int toolbarColor, accentColor = 0xdfffffff, tintColor = 0xdfffffff;

	private static boolean firstRun = true;

	/**
	 * Manages mapping of parent class class names to the hierarchy.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	// View references
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Service references
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so that onStart and playTrackAt do not bind a second time
	 * while a connection is pending. onStop unbinds when either this flag or serviceBound is set,
	 * then clears both.
	 */
	private boolean serviceBindRequested = false;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is null while unregistered. onStart creates and registers a receiver only when
	 * its field is null, and onStop unregisters it and nulls it, so no receiver is registered
	 * twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Feature switches for the track context menu. onCreateTrackContextMenu adds an entry only
	 * when its switch is on, and onContextItemSelected checks the switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blinker tick after the current-time view is shown or hidden, so the view
	 * alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/** Handler for posting to UI thread. */
	private final Handler handler = new Handler();
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Rotation of the default display, read in onCreate; it is -1 when no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * String id of the app label, resolved once in onCreate. The share actions use it for the
	 * fallback text when no track label can be built.
	 */
	int appNameId = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshItem; when
	 * false, it removes the item. The value is saved in and restored from the instance bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that startRefreshProgress was called before the options menu existed, so
	 * onCreateOptionsMenu starts the spinner once refreshItem is set.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or refreshTrackList starts playback at index 0 and
	 * then clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * State of the track info dialog. showTrackInfo or the instance bundle fills these fields,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState stores them so the
	 * dialog comes back with its text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set when context-menu group 6 is chosen and cleared
	 * by showTrackInfo, by a failed asset open, by cancelling the progress dialog or by onDestroy.
	 * onSaveInstanceState stores it under "GettingTrackInfo" so the fetch can resume.
	 */
	AudioItem pendingTrack;
	private View trackInfoView;
	/**
	 * Fetch in progress for the info dialog. Cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask metadataTask;
	private AudioCacheLoader cacheSession;
	/**
	 * volatile, so any thread that reads it sees the latest value written. isDifferentFromLastHtml
	 * compares a live-stream URI against it, and a match skips the network fetch. It is saved
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	private SeekBar seekBar;

	/**
	 * -1 means no request is pending. Otherwise pendingRequestCode is 1 for ringtone, 2 for
	 * notification sound or 3 for alarm sound, and pendingItemId is the playlist index of the
	 * track to set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;

	// Media player stuff
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Contains creator playlist this activity supports.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On connect, stores the service, enables the seek bar and makes sure the service and this
	 * activity share a playlist. Disconnect only clears serviceBound; audioService keeps its
	 * reference until onDestroy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder must be a ServiceBinder whose referenced object is an AudioService;
			// anything else throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// Restarts the blinker, which onStop stopped, when the service is paused on this
			// activity's playlist.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				// Service may or may not have a current playlist. If it does
				// and it matches this one, use it instead.
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist takes the else branch. A non-empty one is
				// adopted only when matches() holds; when it does not, both playlists are left as
				// they are.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's own instance means its current index and order now
					// drive this activity's list as well. startIndex is reset to 0 and autoplay is
					// turned off on the service.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Service has no tracks yet. Set it to local playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Consumes refreshPending only after the playlists have been reconciled, so
				// playTrackAt hands the service the playlist chosen above.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Update indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// audioService is kept, so later calls may still use the last service object after a
			// disconnect.
			serviceBound = false;
		}
	};

	/**
	 * Tracks the cache service's connection. Disconnecting clears cacheBound and cacheSession, but
	 * cacheService keeps its reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Select cache to use (required)
			cacheService.selectCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// cacheSession is only ever cleared in the code shown.
			cacheSession = null;
		}
	};

	/**
	 * Runnable that blinks the current time text while audio is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The tick does nothing until currentTimeView has been found. Each tick applies the
			// current value of blinkVisible and then flips it.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself one second later only while the service reports playing, so
					// the loop ends on its own after a pause or stop. updateSeekBar is what starts
					// it.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Constructs a label for the specified track.
	 * @param item AudioItem representing track
	 * @return share text for the track
	 */
	private String buildTrackLabel(final AudioItem item) {
		// Example: title "Song", artist "Ann", album "Live" gives "Song (Ann, Live)", and only
		// album "Live" gives "Song (Live)". An item with no title falls back to its URI, and a
		// null item gives an empty label. A non-empty result is wrapped in the listening_to string.
		String title = "";
		// A null item leaves title as "", so the method returns "" without calling getString.
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					// Present parts are joined in the fixed order artist, album, year, separated
					// by ", ". For example, artist "Ann" with year "1999" and no album gives "Song
					// (Ann, 1999)".
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}
				// When the item asks for its URI to be shared, the URI follows after one space,
				// for example "Song (Live) " plus the URI.
				if (item.shouldShareUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			} else {
				title = "";
			}
		}
		// An empty result lets the callers substitute a label built from the app name instead.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Checks permissions and sends user to authorization dialog if necessary.
	 *
	 * @param requestCode Kind of audio to set, request code for Activity
	 * @param rowId playlist index of the item
	 */
	private void requestStoragePermission(final int requestCode, final int rowId) {
		// Stored before any prompt, because the rationale dialog's callback and
		// onRequestPermissionsResult read these fields later instead of the parameters.
		pendingRequestCode = requestCode;
		pendingItemId = rowId;
		// When permission is already granted, the else branch sets the sound at once. Otherwise
		// the system request or the rationale dialog answers later through
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(Audio197503.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio197503.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show explanation to user and wait for response
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reuses pendingRequestCode as the request code, so the answer lands
							// in the matching case 1, 2 or 3 of onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio197503.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio197503.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
			// nothing, but the pending values are still cleared below.
			switch (requestCode) {
			case 1:
				setRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(rowId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks Audio197503_PlaylistManager to load the saved JSON playlist. The outcome returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent startPlaylist = new Intent("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.LOAD", null, this, Audio197503_PlaylistManager.class);
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197503_playlist.json");
		// onCreate passes 0 while the info dialog is showing or being fetched, and 86400000 (24
		// hours) otherwise; onRestart also passes 86400000.
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(startPlaylist);
	}

	/**
	 * Completion point of a metadata fetch. The task and pending track are cleared at once, so a
	 * later cancel of the progress dialog finds no task. The dialog swap is posted to handler,
	 * which belongs to the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Set values and show dialog
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newLine = System.getProperty("line.separator");
					// info is compared by reference with TrackMetadata.empty(). For example, item
					// title "Radio" with song title "Tune" gives "Radio", two line separators,
					// then "Tune"; without a song title only "Radio" is shown.
					if (info != null && info != TrackMetadata.empty()) {
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Builds one multi-line block: online or offline status, current and
						// unique listeners, peak listeners, max listeners and bitrate, each on its
						// own line.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New content starts at the top; the stored offset only matters when the
					// dialog is recreated from the bundle.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only recolors the current drawable with the accent color. Every other mode
			// restores the shuffle icon and applies the inactive tint.
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMessage) {
		// Update playlist and service shuffle modes
		if (playlist != null) {
			// Both playlists get the new mode. Only SHUFFLE reorders anything; SEQUENTIAL just
			// sets the field.
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle service playlist unless it is the same as the local one,
				// which was already shuffled above.
				boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update indicator
		updateShuffleIndicator(newMode);

		// Save for future use
		SharedPreferences sp = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// Stored by enum name so getShuffleMode can turn it back into a value with
				// valueOf. commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same order of steps as setShuffleMode: service, local playlist, indicator, preferences,
	 * toast. A null or empty toastMessage, as passed from the options menu, shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
		// Update service
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		// Update playlist
		if (playlist != null)
			playlist.repeatMode = newMode;

		// Update indicator
		updateRepeatIndicator(newMode);

		// Save for future use
		SharedPreferences sp = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// The one listener is passed for both buttons and the cancel listener separately. Every
		// caller tells the answers apart by switching on which, and clears the pending request on
		// anything but the positive button.
		new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Enable/disable play and pause as appropriate
		boolean currentPlaylist = playing;
		// The pause button shows only when playing is true and the service holds this activity's
		// playlist; in every other case the play button shows. Exactly one of the two is visible
		// once both views have been found.
		currentPlaylist = currentPlaylist && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (currentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (currentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastBadHtml; while lastBadHtml is null, any
	 * non-null URL counts as different.
	 */
	private boolean isDifferentFromLastHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Maps the three RingtoneManager types to display strings for error toasts. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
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
	 * Sends user to confirmation dialog for the write settings permission.
	 *
	 * @param requestCode Kind of audio to set, request code for Activity
	 * @param trackIndex Item in this.playlist that is the identity of the current
	 *            AudioItem
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Stored so onActivityResult can continue with requestStoragePermission once the user
		// returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingItemId = trackIndex;
		// This is reached only when canWriteSettings() is false, which happens only on API 23 and
		// later, where ACTION_MANAGE_WRITE_SETTINGS exists. The user's answer arrives in
		// onActivityResult under REQUEST_WRITE_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app's package instead of
					// the general list.
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's
	 * current track and playback state when both playlists have the same tracks.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// With no service or no loaded playlist this does nothing, and the service keeps whatever
		// it had.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// The receiver has already assigned the loaded playlist to the playlist field, so
				// this compares the service's playlist with the loaded one. When they are equal,
				// only the playback state is copied.
				if (!servicePlaylist.equals(playlist)) {
					// When the tracks differ, the method returns early and the service keeps its
					// own playlist; setPlaylist below is skipped.
					if (!servicePlaylist.matches(loadedPlaylist))
						return;

					// Use the service's current index if it still refers to its current item
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while the item at that index is still the
					// service's current item. Otherwise the current item is searched for in the
					// loaded playlist, first as an item and then by URI. For example, a current
					// track that moved to position 2 yields index 2.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Otherwise look the current item up by item, then by URI
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copied whenever the service had a playlist, so the loaded list shows the same
				// playing or paused state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Give service the current playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast instance is created and reused, and each message replaces its text. Null
			// or empty messages are ignored.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets colors for the activity.
	 *
	 * @param titleColor if -1 default is used, otherwise color to use for content
	 */
	private void applyThemeColors(final int titleColor) {
		// -1 asks for the text color of the toolbar_theme attribute. If that attribute resolves to
		// 0, accentColor keeps its previous value.
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			accentColor = titleColor;
		}

		// tintColor is the inactive variant of the accent when a toolbar theme exists, and equals
		// the accent otherwise.
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		// The shuffle and repeat indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator restore the accent for active modes when they run.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Sets the playlist item as the ringtone, notification sound, or alarm
	 * sound. Caller is responsible for making sure the needed permissions have
	 * been granted before calling.
	 *
	 * @param index playlist index of AudioItem to set
	 * @param ringtoneType TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid index with a
		// non-null item, not a live stream, and telephony when TYPE_RINGTONE is asked for. Each
		// failure shows a long toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					// Live streams can't be set
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone in a service
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type. It reports back with RINGTONE_SET or ERROR broadcasts to
						// SetRingtoneReceiver.
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the duration indicator.
	 *
	 * @param text Text to show for duration
	 */
	private void setTotalTimeText(final String text) {
		// The view is looked up lazily and cached, so calls made before the layout has the view do
		// nothing.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The current index is set first. The item comes from the adapter at the same position, so
	 * adapter positions must equal playlist indexes. Nothing is sent when the adapter has no item
	 * there or the service is not connected.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

		AudioItem itemToPlay = null;
		if (adapter != null)
			itemToPlay = adapter.getItem(position);
		if (itemToPlay != null) {
			if (audioService != null) {
				// Service must always use same playlist, so always update it. Use 0
				// because playlist has the current index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The play action goes to the service's own class, with TRACK_INDEX naming the
				// track. startService keeps playback alive on its own, and binding is only for
				// talking to the service.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekBar fetch the
				// now-playing text from the service again.
				trackTitleView = null;
				// When not yet bound, binding with the same intent brings the seek bar up to date
				// through onServiceConnected instead.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update seekbar
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Sets the position indicator.
	 *
	 * @param text to show for position
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays and save it
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or as an ERROR with status
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent startPlaylist = new Intent("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197503_PlaylistManager.class);

		// Unlike onCreate, this expander gets no tracks; it only carries the id, the current modes
		// and the owner class for the manager to fill.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197503/playlist_671081_627090_197503";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Published through a static setter on the manager instead of the intent; the manager
		// reads it when it handles EXPAND.
		Audio197503_PlaylistManager.setCurrentPlaylist(expander.build());

		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197503_track_files);
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197503_track_titles);
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197503_track_descriptions);
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197503_track_types);
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197503_playlist.json");
		startPlaylist.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startPlaylist);
		startRefreshProgress();
	}

	/**
	 * Sets the displayed track title.
	 *
	 * @param title to show for the current track
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The first call creates the adapter, with this activity as both click listener and
	 * context-menu listener; later calls only swap in the current playlist. Scrolling then jumps
	 * to the listIndex stored by savePlaylistPosition.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if ((trackList.getAdapter() == null)) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197503));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist. It is cleared either way, so it fires at most once.
			if (refreshPending && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}

	}

	/**
	 * Gets repeat mode from sharedprefs, playlist, or audio service, in that
	 * order.
	 *
	 * @return RepeatMode value
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Read sharedprefs and provide default if not yet set
		SharedPreferences sp = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (sp != null) {
			// The default is OFF's name, so once the preferences exist their value wins; the
			// playlist and service fallbacks apply only if getSharedPreferences returns null. A
			// stored name that is not a RepeatMode constant makes valueOf throw.
			String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		// Use playlist mode if no shared setting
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

	/**
	 * Gets shuffle mode from sharedprefs, playlist, or audio service, in that
	 * order.
	 *
	 * @return ShuffleMode value
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Read sharedprefs and provide default if not yet set
		SharedPreferences sp = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (sp != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default name; an unknown
			// stored name makes valueOf throw.
			String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		// Use playlist mode if no shared setting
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

	/**
	 * Nothing is saved when there is no layout manager. The values go to the activity's own
	 * preferences, not AUDIO_PREFS.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, for example on an empty list, NO_POSITION is stored as
			// 0.
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRow == RecyclerView.NO_POSITION)
				firstVisibleRow = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleRow);
					// playerState and currentTrack are written only with a playlist; currentTrack
					// may be -1 when none is selected.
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
	 * Returns true when this activity's playlist matches the service's playlist.
	 * @return true if the playlist matches the service playlist, false if it does
	 *         not or there is no service or playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// Uses matches(), not equals(), so a service copy with the same tracks also counts as this
		// playlist.
		boolean currentPlaylist = (audioService != null && playlist != null);
		if (currentPlaylist) {
			currentPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return currentPlaylist;
	}

	/**
	 * Below API 23 there is no runtime gate for system settings, so this returns true and the
	 * settings prompt is skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true; // API level is less than 23
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
		// which hides the ringtone menu entry and blocks setting TYPE_RINGTONE.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * refreshItem stays null until onCreateOptionsMenu runs, so an early request is only recorded
	 * in startProgressWhenReady and applied there.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		// The flag is cleared as well, so a later menu creation does not restart a spinner that
		// was already stopped.
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Looked up again on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service holds this playlist. Otherwise it is
			// disabled, and the play and pause buttons are left as they are.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration, and progress is set in the same units
					// as the service position.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// Probably a service reconnect
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from getPosition or getDuration means unknown, and the label shows
					// "0:00". For example, a position of 65000 is shown as
					// TimeFormatter.format(65000).
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// Starts the once-a-second progressUpdater loop only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service still holds this
						// playlist; the label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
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

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.action.SAVE", null, this, Audio197503_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197503_playlist.json");

		// The manager reads the playlist from its static slot, so it is published before the SAVE
		// intent goes out. PlaylistManagerReceiver does nothing on PLAYLIST_SAVED.
		Audio197503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
			playTrackAt(position);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the playlist position;
		// onContextItemSelected reads both back. Invalid positions get no menu entries.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem itemAtPosition = playlist.getItem(position);
			if (itemAtPosition != null)	{
				menu.setHeaderTitle(itemAtPosition.title);
				// Track info (group 6) is offered only when the item exists; the header falls back
				// to a generic title otherwise.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone (group 1) additionally needs telephony; groups 2, 3 and 4 depend only on
			// their switches.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Permission is checked again instead of trusting resultCode. When granted and a
			// request is pending, it continues through requestStoragePermission, which may still
			// ask for storage access.
			if (canWriteSettings()) {
				// Continue the pending request now that permission is granted
				if (pendingRequestCode != -1 && pendingItemId != -1)
					requestStoragePermission(pendingRequestCode, pendingItemId);
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			break;
		default:
			break;
		}
		// super runs for every request code, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v == null)
			return;

		// Views that onCreate wires to this listener: play, pause, prev, next and the two
		// indicators. The stop branch is reached only if some other view also uses this listener.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Service must always use same playlist, so always update it. Use 0
				// because playlist has the current index.
				audioService.setPlaylist(playlist);
				// Play hands over the local playlist first and sends its current index, or 0 with
				// no playlist. Nothing happens while the service is not connected.
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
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
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local current index moves and the list is redrawn, and nothing starts
			// playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;

		int index = item.getItemId();
		// An item id of -1 means no track position, so the item goes to super.
		if (index != -1) {
			int groupId = item.getGroupId();
			AudioItem trackItem;
			// Group ids match those added in onCreateTrackContextMenu (1 to 4 and 6) plus groups
			// 11 to 19, which this method also accepts.
			switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Groups 1 to 3 need write-settings first and storage second. The group number
					// doubles as the request code that requestStoragePermission and
					// onRequestPermissionsResult map to a sound type.
					if (canWriteSettings())
						requestStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);
						if (selection != null) {
							String title = buildTrackLabel(selection);
							// Share falls back to "listening to" plus the app name when the track
							// yields an empty label.
							if (title.length() == 0)
								title = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case 6:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();

						// Show dialog
						pendingTrack = trackItem;
						// Only records the track and shows the progress dialog. onPrepareDialog
						// starts the actual fetch, so this also works after recreation through the
						// saved pendingTrack.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-live track, with autoplay true or
			// false. They call the bound cache service directly, or send a DOWNLOAD intent when it
			// is not connected.
			case 11:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrackAt(index);
				break;
			case 15:
				playTrackAt(index);
				break;
			case 16:
				// Only pause if the track the menu applies to is the current one
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Like group 16, group 17 stops only when the chosen track is current in the service's
			// playlist.
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Group 18 restarts the track. The current track seeks to 0, and any track
					// with a connected cache service has its stored progress reset to 0. The list
					// redraws only if one of those happened.
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playing) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							// Reset progress
							cacheService.setProgress(playlist.getUri(index), 0);
						}
					} else if (cacheService != null) {
						// Reset progress
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					if (playing || cacheService != null) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is not connected.
			case 19:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups return super's answer directly. Every listed group counts as handled,
			// even when its checks made it do nothing.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio197503_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up, since
		// play, pause, prev, next and the indicators are found only after this step.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(ViewStub.NO_ID);
			if(controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// use a linear layout manager
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView must exist in the layout; unlike the buttons, it is used without a null
		// check.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppStrings.getLabelId(this);
		}

		boolean isGettingTrackInfo = false;
		// Restores the state written in onSaveInstanceState, under the same keys. A saved pending
		// track means a fetch was in progress, which forces a fresh load below.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			AudioItem savedItem = bundle.getParcelable("GettingTrackInfo");
			if (savedItem != null) {
				isGettingTrackInfo = true;
				pendingTrack = savedItem;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist instead.
		if (!Audio197503_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded asynchronously. A playlist that cannot be expanded
			// is built here straight from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197503_track_types, R.array.Audio197503_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If showing track info, load regardless of the playlist's age
				long maxAgeMillis = ((showingTrackInfo || isGettingTrackInfo) ? 0L : 86400000L);

				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio197503/playlist_671081_627090_197503";
				expander = expander.addTracks(this, R.array.Audio197503_track_files, R.array.Audio197503_track_titles, R.array.Audio197503_track_descriptions, R.array.Audio197503_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// Without a bundle, the flags are worked out again; with one, the restored values
			// stand. A spinner is started only when the manager reports an expansion in progress.
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197503_track_types, R.array.Audio197503_track_files);
			if (Audio197503_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad stuff
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the colors derived from the toolbar theme; onToolbarSwatchReady may replace
		// them later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;

			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling stops the running fetch and clears pendingTrack; with no task the
			// listener does nothing.
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					// Cancel metadata task if there is one
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The info dialog's view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its child views.
			dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both the button and cancel clear showingTrackInfo, so the dialog is not
					// shown again after recreation.
					showingTrackInfo = false;
				}
			}).a(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).b();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is always shown in the action bar with its icon;
		// otherwise it is removed.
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

		// refreshItem is set only here, and a spinner requested earlier is started now that the
		// item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel metadata task if there is one
		if (metadataTask != null) {
			// A running fetch is cancelled so its callback does not reach a destroyed activity;
			// audioService is dropped for the same reason.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		Intent sendIntent;

		switch (item.getItemId()) {
		case R.id.share:
			String title = "";
			// Share text prefers the service's now-playing text, skipped when empty or equal to
			// the no_track string, plus the item's URI when it asks for it. Otherwise it uses
			// buildTrackLabel on the local current item, and finally the app name.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildTrackLabel(playlist.getCurrentItem());
			}
			if (title.length() == 0)
				title = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved before expanding, so refreshTrackList can restore it when
		// PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		// The shuffle items change the mode without a toast and leave handled false, so super also
		// sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items act only when a playlist exists.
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
		// Anything not handled here goes to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save position
		savePlaylistPosition();

		// The list position and playback state are saved on every pause, so refreshTrackList can
		// scroll back later.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, the trackInfoShoutcast text, description) shows
			// its heading, divider and text only when its text is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// ARTIST
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View lineImage = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (lineImage != null)
						lineImage.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (lineImage != null)
						lineImage.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// ALBUM
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				lineImage = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (lineImage != null)
						lineImage.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (lineImage != null)
						lineImage.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// YEAR
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				lineImage = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (lineImage != null)
						lineImage.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (lineImage != null)
						lineImage.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// SHOUTCAST
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineImage = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (lineImage != null)
						lineImage.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (lineImage != null)
						lineImage.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// DESCRIPTION
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				lineImage = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (lineImage != null)
						lineImage.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would have no room to move.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (lineImage != null)
						lineImage.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch by kind: live streams use MetadataFetchTask, assets use
			// AssetInfoTask and other tracks use RemoteTrackInfoTask. Each callback leads to
			// showTrackInfo.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml skips the network and shows the info
					// with empty metadata at once.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrack = item;
						MetadataFetchTask.LoadCallback callback = new Audio197503MetadataCallback(this, item);
						MetadataFetchTask newTask = new MetadataFetchTask(callback);
						metadataTask = newTask;
						newTask.execute(new String[] { item.uri });
					} else
						showTrackInfo(item, TrackMetadata.empty());
				} else {
					pendingTrack = item;
					TrackInfoListener callback = new Audio197503TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetFileDescriptor afd;
						AssetInfoTask newTask = new AssetInfoTask(callback);
						metadataTask = newTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3", and a null or empty
							// folder uses the URI alone.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							afd = getAssets().openFd(path);
							newTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog removed, so no info dialog follows.
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(callback);
						metadataTask = newTask;
						newTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending track, for example after recreation without a saved item, the
				// progress dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Reflect current shuffle and repeat mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the mode now in effect, so the menu
				// reflects changes made with the indicator buttons.
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// Sets the sound only when the first result is granted, using the index stored before
			// the prompt.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared for every request code, granted or not, so a stale request cannot be replayed.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED status triggers a new expansion, SAVED
		// a load with the 24-hour age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio197503_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change, and onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending track is saved only while a fetch is running, and onCreate restarts the
		// fetch from it.
		if (pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the saved
		// value is whatever trackInfoScrollY held.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start, so preference changes take effect when the
		// user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the service
		if (!serviceBound && !serviceBindRequested) {
			// Starts SoundboardService by binding with BIND_AUTO_CREATE; onServiceConnected later
			// treats it as an AudioService.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service receiver covers state, now-playing text, position, track change and error
		// broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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

		// Register for playlist manager intents
		if (playlistReceiver == null) {
			// The playlist receiver covers load, not-loaded, save, expand and error broadcasts
			// from the manager.
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// The seek bar is brought up to date right away in case the service is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager says otherwise
		if (playlistExpandable) {
			// The playlist is saved on stop only when it is expandable and the manager is not
			// already saving or expanding.
			if (!Audio197503_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Sync work is cancelled because its results would update a list that is no longer shown.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blinker is started again from onServiceConnected after the next bind.
		if (blinker != null)
			blinker.stop();

		// Unbinds even when only a bind request is pending, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// All three receivers are unregistered and nulled, which lets onStart register fresh ones.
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

		// The cached views are dropped, so updateSeekBar and setTrackTitle look them up again
		// after the next start.
		trackTitleView = null;

		if (seekBar != null) {
			seekBar = null;
		}

		// Hide progress
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// A toolbar color of -1 leaves the control bar's background as it is. titleColor is passed
		// on either way, where -1 means the theme default.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title, switches to the pause button and resets time
					// and progress to zero, with the label kept visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking and show current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// Stopped resets progress, shows play and clears a title that is not already
					// the no_track string.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						// Set position to 0
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking and show current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes the whole seek bar state, which also starts the progress
					// loop.
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						// Stop blinking and show current time
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and blinks the time label until another state arrives.
					case Paused:
						updatePlayPauseButtons(false);

						// Start blinking
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// Every state change redraws the list so rows can reflect the new state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Uses the position from the broadcast, with 0 when the extra is missing.
						int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track string. A non-empty title is blanked
					// while the service is stopped and the screen already shows something other
					// than no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if (!"com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; TRACK_CHANGED takes no branch.
					String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded playlists replace the local one, are
	 * reconciled with the service and are shown; not-loaded starts an expansion; and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// autoplay stays true only when audioService is non-null, which the setPlaylist call
			// below relies on.
			boolean autoplay = true;
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only give the service the loaded playlist if it has none or its
				// playlist matches this one
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					autoplay = false;

				// Loaded playlists don't carry the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over its result through the same static slot that savePlaylist
				// and expandPlaylist fill.
				Playlist loadedPlaylist = Audio197503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The loaded playlist is synced with the service before the list is redrawn,
					// so the current index it carries is already settled.
					syncServicePlaylist(playlist);

					refreshTrackList();

					// Update shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved again right away, keeping the file in step with the modes just
					// applied.
					savePlaylist();

					// When allowed, the service is given this exact instance, even if
					// syncServicePlaylist returned early.
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// The blinker is restarted when the service is paused on this playlist,
					// matching onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Start blinking
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that nothing is saved here, since the
				// expand request itself asks the manager to save.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					autoplay = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio197503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					// Update shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager handed back no playlist.
				stopRefreshProgress();
			} else if (!"com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627090.app671081.Audio197503.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus error = PlaylistStatus.valueOf(statusName);
					switch (error) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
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
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app671081.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and the
	 * service's playback state, off the main thread. It then redraws the list on the main thread
	 * when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio197503 activity;

		/**
		 * A track counts as cached only when the cache service is connected, the URI is non-empty
		 * and a file exists at the path the service gives for it.
		 */
		final boolean cacheSyncIsCached(final Audio197503 activity, final String fromUri) {
			if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
				File file = new File(activity.cacheService.getPath(fromUri));
				return file.exists();
			}
			return false;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is redrawn after a cancel, or when no record changed.
			if (!isCancelled() && changed.booleanValue() && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Requires both a playlist and a connected cache service; otherwise it reports no
			// change. The loop checks isCancelled between tracks so a cancel stops it early.
			boolean changed = false;
			// Loop over playlist and bring cache states up to date
			if (activity.playlist != null && activity.cacheService != null) {
				// cacheOnLoad decides whether downloaded flags survive, and recache whether queued
				// downloads are restarted.
				boolean cacheOnLoad = CacheSettings.isCachingEnabled();
				boolean recache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean lastCachedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, tracks are compared with
					// AudioItem.empty(). In that case every PLAYING or STREAMING record is
					// stopped, since lastCachedPlaylist is false.
					AudioItem currentItem = lastCachedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(mediaUri)) {
								CacheItem cache = activity.cacheService.getItem(mediaUri);
								// Mark as not downloaded unless caching is enabled and the
								// file is still there
								if (cache.downloaded && !(cacheOnLoad && cacheSyncIsCached(activity, mediaUri))) {
									// A downloaded flag is kept only while caching is on and the
									// file still exists. For example, with caching off, every
									// downloaded record is reset to not downloaded.
									activity.cacheService.setDownloaded(mediaUri, false);
									changed = true;
								}

								CacheItem.CacheState status = cache.state;
								// Queued records are downloaded again only for downloadable tracks
								// that are not live streams.
								if (recache && status == CacheItem.CacheState.QUEUED) {
									// Download queued items again
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// Stop items that are no longer being played
									if (!lastCachedPlaylist || !currentTrack) {
										// A record still marked PLAYING or STREAMING is stopped
										// unless it is the service's current track on this
										// playlist.
										activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record is then set from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. Each write counts as
							// a change.
							if (lastCachedPlaylist) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Not connected to service yet
					int size = activity.playlist.size();
					// Without the playback service, only the downloaded flags are checked, using
					// the same rule as above.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							if (activity.cacheService.hasItem(mediaUri) && activity.cacheService.getItem(mediaUri).downloaded
									&& !(cacheOnLoad && cacheSyncIsCached(activity, mediaUri))) {
								activity.cacheService.setDownloaded(mediaUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The result is boxed as a Boolean because the task's generic type is raw Object;
			// onPostExecute casts it back.
			return new Boolean(changed);
		}
	}
}
