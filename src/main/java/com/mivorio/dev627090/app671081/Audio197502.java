/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus transport controls (play, pause,
 * previous, next, shuffle, repeat, seek bar). Playback is driven by intents sent to a bound audio
 * service. At startup the activity either asks a playlist manager service to load or expand the
 * playlist, or builds it from resource arrays directly. The manager's answers arrive as broadcasts
 * that install the playlist, hand it to the audio service and refresh the list, while a second
 * receiver turns service state broadcasts into button, seek bar and title updates. Shuffle and
 * repeat modes persist in shared preferences, and onStart binds and registers what onStop
 * releases.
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
 * Besides being the activity, the class is its own click listener for the control buttons and the
 * adapter's item-click and context-menu listener. Rows therefore call straight back into
 * onItemClick and onCreateTrackContextMenu.
 */
public class Audio197502 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Request codes for permission requests
	private static final int FILE_PERMISSION_RINGTONE = 1;
	/**
	 * The values 1 to 3 serve both as runtime permission request codes and as the pending type in
	 * pendingRequestCode. Each is mapped to a RingtoneManager type when the sound is finally set.
	 */
	private static final int FILE_PERMISSION_NOTIFICATION = 2;
	private static final int FILE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult. It is
	 * kept apart from 1 to 3 so onActivityResult can recognise it.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	private static boolean firstLaunch = true;
	
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about the "material"
	 * case.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the label resource has not been looked up yet. onCreate fills it, and the share
	 * actions use it for the fallback "listening to" text with the app name.
	 */
	int appNameId = -1;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
	 * with the no_track string when stop and now-playing broadcasts decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * In the permission flow pendingRequestCode holds the request type (1 to 3) and pendingIndex
	 * holds the list position. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial colours, used until applyToolbarColors runs at the end of onCreate and again when
	 * the toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These flags gate which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them. shareActionVisible decides whether the share item stays
	 * in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * True when the track arrays describe a playlist the manager service must expand. It decides
	 * whether onRestart reloads and onStop saves the playlist, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while the activity hands over a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The inflated body of the track-info dialog. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The fields below hold what the track-info dialog shows. showTrackInfo writes them,
	 * onPrepareDialog reads them, and the instance state carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is open. It is cleared by the dialog's button and cancel
	 * listeners.
	 */
	boolean showingTrackInfo;

	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built with a refresh item, or when the item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Toggled on every blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * The activity's own playlist. When it matches the service's playlist it may be replaced by
	 * the service's instance, so both share one object.
	 */
	private Playlist playlist;
	/**
	 * Null until the service connection reports in. onDestroy drops it again.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheLoader statusLoader;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	// Service
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, before the connection reports back. It stops onStart from
	 * binding twice and lets onStop unbind a connection still in progress.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Background cache reconciliation task, cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Receives the audio service once it is bound and reconciles the activity's playlist with
	 * whatever the service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service instance; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Refresh controls at once so they reflect whatever the service is already doing, for
			// example a track still playing from an earlier visit.
			updateSeekBar();
			// A paused service stops the blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.stop();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist matching ours, the activity adopts the
				// service's object so current index and state are shared. If the service has none,
				// or an empty one, ours is handed over. A non-empty, non-matching service playlist
				// is left as it is.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						// Each hand-over here resets the service's start index to 0 and turns
						// autoplay off.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound is carried out now by starting
				// the first track.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators come from the saved preferences, not from the playlist, so they match
			// what the menus show.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Each audio screen selects its own cache data file on the shared cache service.
			audioCacheService.selectCache("Audio197502_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			statusLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time label's visibility, producing a blink. It is started on the
	 * Stopped, Preparing and Playing broadcasts and stopped on Paused, on connection to a paused
	 * service and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Polls the service position and reposts itself one second later only while the service is
	 * playing, so the loop ends by itself once playback halts. updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none. The bar gets the -1 as it is, and
				// the label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Builds the share text as "title (album, artist, year)" and leaves out empty parts and their
	 * commas. For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
	 * 1999)". The URI is appended after a space when the item allows sharing it. Without a title
	 * the URI alone is used, with no parenthetical. A null item yields an empty title. The result
	 * is always wrapped in the listening_to format string.
	 */
	private String getListeningText(AudioItem item)
	{
		String titleText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String albumText = item.album;
				String artistText = item.artist;
				String yearText = item.year;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += albumText;
						if (hasArtist)
						{
							title += ", " + artistText;
						}
						if (hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if (hasArtist)
					{
						title += artistText;
						if (hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if (hasYear)
					{
						title += yearText;
					}
					title += ")";
				}
				// shouldShareUri lets items whose address is meaningful to others, such as
				// streams, include it in shared text.
				if (item.shouldShareUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			titleText = title;
		}
		return getString(R.string.listening_to, titleText);
	}

	/**
	 * The pending pair is stored first so onRequestPermissionsResult, and the rationale dialog's
	 * positive button, can find the type and position later. If storage permission is already
	 * granted, the sound is set at once and the pair cleared. Otherwise a rationale dialog or the
	 * system request follows, and the actual setting happens in the permission callback.
	 */
	private void requestStoragePermissionAndSet(int typeBeingSet, int position)
	{
		pendingRequestCode = typeBeingSet;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button continues. Negative, any other button and
						// cancelling all clear the pending pair so a later result cannot act on a
						// stale position.
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending type doubles as the request code, which
								// onRequestPermissionsResult switches on to choose the ringtone
								// type.
								ActivityCompat.requestPermissions(Audio197502.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}

				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, typeBeingSet);
			}
		}
		else
		{
			// Maps request types 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
			// types.
			switch (typeBeingSet)
			{
				case FILE_PERMISSION_RINGTONE:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case FILE_PERMISSION_NOTIFICATION:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case FILE_PERMISSION_ALARM:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the age limit with the
	 * request. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. Callers pass 0 or 86400000 ms, which is 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.LOAD", null, this, Audio197502_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197502_playlist.json");
		loadIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields and opens the dialog. The work is posted to the UI-thread
	 * handler, so it can be called from fetch callbacks as well as from onPrepareDialog. Task and
	 * pending item are cleared first, so cancelling the loading dialog afterwards finds nothing to
	 * cancel.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					// Metadata is compared by identity with the shared empty instance. Either null
					// or that instance means no stream data, leaving only the item's title and an
					// empty stream section.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// With a current song title the heading reads item title, a blank
							// line, then the song, for example "Radio One", blank line, "Artist -
							// Song".
							trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder();
						// The stream block is built as five lines: online or offline status,
						// current and unique listeners, peak, maximum and bitrate, each from a
						// format string.
						int resId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						sb.append(getString(resId));
						sb.append(separator);
						sb.append(getString(
												R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A fresh dialog starts scrolled to the top. Only a recreated one restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist. The service's copy is
	 * reshuffled only when its order differs from the activity's, so sharing one object avoids a
	 * second shuffle. The mode is then persisted under PLAYLIST_MODE with a synchronous commit.
	 * Callers from the options menu pass null for description, so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * The primary colour marks an active mode and the secondary an inactive one. SHUFFLE only
	 * retints and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint. ONE_TRACK switches
	 * to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode through its setter, while the activity's playlist gets the field
	 * directly. The mode is persisted under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	/**
	 * The pause button shows only when playback is wanted and the service holds this screen's
	 * playlist; otherwise play shows. Both buttons take their visibility from the same flag, so
	 * one hides as the other appears. Buttons are looked up lazily on first need.
	 */
	private void updatePlayPauseButtons(boolean desiredPlaying)
	{
		boolean isPlaying = false;
		if (desiredPlaying && isPlayingCurrentPlaylist())
		{
			isPlaying = true;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
	 * that the file at the cache service's path for that URI exists on disk.
	 */
	boolean isCachedFileExisting(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null URI other than the one recorded in lastBadHtml. onPrepareDialog uses
	 * it to decide whether a live stream's metadata should be fetched.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Reuses one Toast instance, created on first use, and only changes its text. Null or empty
	 * text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// When the service holds some other playlist that matches the new one, the new
				// playlist's current index is realigned to the track the service is on. When it
				// does not match, the method returns without handing anything over.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only if it points at the
					// service's current item. Otherwise the item is searched in the new playlist,
					// first as an item and then by URI. For example, service index 3 while the
					// service plays the item at position 5 of the new list gives index 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the list rows show the right state for
				// the new object.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Used on API 23 and later when the app may not change system settings. The pending pair is
	 * stored first, and a positive answer opens the system write-settings screen. onActivityResult
	 * then continues with the storage permission step, while any other answer clears the pair.
	 */
	private void requestWriteSettingsAndSet(int typeBeingSet, int position)
	{
		pendingRequestCode = typeBeingSet;
		pendingIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The data URI names this app's package, so the system screen opens
						// directly on this app's entry. It must follow the application id.
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app671081"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}

		});
	}

	/**
	 * The label view is found lazily and cached. It is kept until the activity goes away, since
	 * onStop does not clear it.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * A color of -1 means no swatch colour. In that case the primary colour is taken from the
	 * toolbar_theme attribute, and left unchanged if the attribute does not resolve. The secondary
	 * colour starts equal to the primary and is replaced by the theme's indicator colour when the
	 * attribute resolves. Transport controls and time labels get the primary colour; the shuffle
	 * and repeat indicators get the secondary one.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
		{
			trackTitleText.setTextColor(primaryColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the position
	 * is valid and that the item is not a live stream, showing a long toast for each failure. It
	 * then sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 * Phone ringtones also need telephony, while notification and alarm sounds do not.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean canSetRingtone = false;
						if (hasTelephony())
						{
							canSetRingtone = true;
						}
						else if (type != RingtoneManager.TYPE_RINGTONE)
						{
							canSetRingtone = true;
						}
						if (canSetRingtone)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, then takes the item from the adapter, which holds the same
	 * playlist after refreshList. With both an item and a service, it hands the playlist over and
	 * starts the service with the play action and TRACK_INDEX. Without a service only the cursor
	 * moves.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again, because it only sets the title while this view is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// The play intent also serves as the bind intent, so the connection callback
				// refreshes the controls once the service is up.
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 * Callers in this class only pass those three.
	 */
	private String getTypeName(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Builds an empty playlist shell with id, modes and owner class and stores it as the manager's
	 * current playlist before sending EXPAND. The intent carries the four track resource arrays,
	 * the JSON file name and a save-after-expanding flag. The spinner runs until the
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197502_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio197502/playlist_671081_627090_197502";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio197502_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197502_track_files);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197502_track_titles);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197502_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197502_track_types);
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197502_playlist.json");
		expandIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgressSpinner();
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives recreation and
	 * the stop checks see the latest text.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * The first call creates the adapter, and later calls swap the playlist into the existing one.
	 * The list then scrolls to the row saved by savePlaybackState, defaulting to 0. With
	 * pendingRefresh set and a service bound, track 0 starts if the service is stopped, or paused
	 * on a different playlist. A playing service is never interrupted.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197502));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrackAt(0);
				}
				else if (audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The stored preference normally decides, and its default is OFF's name, so valueOf gets a
	 * non-null string. A stored name that is not a constant makes valueOf throw
	 * IllegalArgumentException. The playlist, service and OFF fallbacks run only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// Get saved repeat mode.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			// Use the repeat mode of the new playlist.
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			// Fall back to audio service.
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			// Give up.
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return(repeatMode);
	}

	/**
	 * Mirrors getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and the
	 * final fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app671081.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// Get saved shuffle mode.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			// Use the shuffle mode of the new playlist.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			// Fall back to audio service.
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			// Give up.
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return(shuffleMode);
	}

	/**
	 * Records the first fully visible row, or 0 when none is, in the activity's own preferences,
	 * which are separate from the shared mode preferences. It also records the playlist's playback
	 * state name and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Despite the name, this only tests whether the service's playlist matches the activity's. It
	 * returns true for a paused or stopped service too, and false when either is missing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.matches(audioService.getPlaylist());
		}
		return(isPlaying);
	}

	/**
	 * Before API 23 the permission is granted at install, so true is returned without asking.
	 */
	private boolean canWriteSettings()
	{
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Otherwise only PHONE_TYPE_NONE means
	 * no telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager;
		boolean hasTelephony = true;
		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return(hasTelephony);
	}

	/**
	 * Swaps the refresh item's view for an indeterminate progress layout. Before the menu exists
	 * it only records the request, which onCreateOptionsMenu replays.
	 */
	private void startProgressSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any pending request, so a later menu build does
	 * not restart the spinner.
	 */
	private void stopProgressSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
	 * when the service holds this playlist; its max becomes the track duration and its progress
	 * the current position. While the service plays, the polling runnable is started. User drags
	 * seek the service only if the playlists still match at that moment, but the time label
	 * follows the drag either way.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when the cached view was cleared, as playTrackAt
					// and onStop do. Other updates arrive through NOW_PLAYING_TEXT_CHANGED.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is stored as the manager's current playlist before the SAVE intent is sent with
	 * the JSON file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.action.SAVE", null, this, Audio197502_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.FILENAME", "Audio197502_playlist.json");
		Audio197502_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	/**
	 * The parent screen counts as reachable when the shared helper accepts the "material" case for
	 * this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	/**
	 * Negative positions are ignored, for example -1 from a row no longer bound to the adapter.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
		}
	}

	/**
	 * Each context menu entry uses its group id for the action and its item id for the list
	 * position; onContextItemSelected decodes that pair. Group 6 is track info, shown only when
	 * the item exists. Group 1 is ringtone, which also needs telephony, 2 notification, 3 alarm
	 * and 4 share, each behind its enabled flag.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Background pass that brings each playlist entry's cache record in line with disk and
	 * playback. It returns whether any record changed so onPostExecute can redraw the list. It
	 * reads everything through its activity field, which must be set before execute, and checks
	 * cancellation between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio197502 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needsUpdate;
			boolean samePlaylist;
			AudioItem currentItem = null;
			int count;
			needsUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepDownloads = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, the empty item stands in for the
					// current one, so no entry counts as current.
					samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (samePlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					count = activity.playlist.size();
					int i = 0;
					while (i < count && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded is reset unless caching is on and the
								// file really exists. For example, with caching disabled every
								// downloaded record is reset.
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFileExisting(uri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									needsUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded automatically only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							// The current entry gets STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves its status untouched.
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
						i++;
					}
				}
				else
				{
					// With no service bound, only the downloaded flags are reconciled and playback
					// statuses stay as they are.
					count = activity.playlist.size();
					int i = 0;
					while (i < count && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFileExisting(uri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									needsUpdate = true;
								}
							}
						}
						i++;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw, since onStop may already have released the
			// screen.
			Boolean needsUpdate = (Boolean)result;
			if (!isCancelled())
			{
				if (needsUpdate && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Handles the audio service broadcasts registered in onStart. Every action is ignored unless
	 * the service holds this screen's playlist, so another screen's playback does not change these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String message;
			AudioService.PlaybackState playbackState;

			action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					// The STATE extra carries a PlaybackState constant name. valueOf throws on a
					// null or unknown name.
					playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
						// Stopped: reset bar and time to zero, show play and keep the time label
						// blinking. The title is blanked when it held anything other than the
						// no_track text.
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						// Preparing shows the coming track's title and the pause button while the
						// time stays at 0:00.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing:
						{
							// updateSeekBar resets the max to the new duration and restarts the
							// one-second polling.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.stop();
							}
							break;
						}
						default:
						{
							break;
						}
					}
					// Every state change redraws all rows so each row's playback status follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev627090.app671081.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no_track string. A non-empty text is blanked while
					// the service is stopped and the title currently shows something other than
					// no_track, so a stopped player does not display a new track name.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev627090.app671081.broadcast.ERROR".equals(action))
				{
					message = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}

		public AudioServiceReceiver()
		{
			super();
		}
	}
	/**
	 * Handles the playlist manager's broadcasts: loaded and expanded install the playlist; not
	 * loaded triggers an expansion; errors may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist servicePlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			boolean same;
			Playlist newPlaylist;

			String action = intent.getAction();
			if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old activity playlist, and false without a
				// service, so the later audioService calls only run with a service present.
				same = true;
				if (audioService == null)
				{
					same = false;
				}
				else
				{
					servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						same = servicePlaylist.matches(playlist);
					}
				}
				// Modes from the preferences override whatever the loaded playlist carried.
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				newPlaylist = Audio197502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is written back through the manager right away.
					savePlaylist();
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.stop();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, the tracks are expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same installation as PLAYLIST_LOADED except no save, since the expand request
				// already asked the manager to save. The spinner stops even when no playlist came
				// back.
				same = true;
				if (audioService == null)
				{
					same = false;
				}
				else
				{
					servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						same = servicePlaylist.matches(playlist);
					}
				}
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				newPlaylist = Audio197502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgressSpinner();
			}
			else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
				// spinner, because only expansion starts it.
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app671081.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopProgressSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}

		public PlaylistManagerReceiver()
		{
			super();
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		}

		public SetRingtoneReceiver()
		{
			super();
		}
	}

	/**
	 * Result of the write-settings screen. If the app may now write settings, the flow continues
	 * with the storage-permission step for the stored type and position; otherwise the pending
	 * pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and asks it to play from the playlist's current
	 * index, or 0 without a playlist. Previous and next go to the service only when it holds this
	 * playlist. Otherwise they just move the local cursor and redraw, without starting playback.
	 * The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev627090.app671081.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id is the list position and the group id the action, as set up in
	 * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass. Groups 1 to 3
	 * first pass the write-settings check and then the storage-permission check before a sound is
	 * set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		AudioItem audioItem = null;
		boolean handled = true;
		if (itemId != -1)
		{
			switch(item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(FILE_PERMISSION_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(FILE_PERMISSION_RINGTONE, itemId);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(FILE_PERMISSION_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(FILE_PERMISSION_NOTIFICATION, itemId);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(FILE_PERMISSION_ALARM, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(FILE_PERMISSION_ALARM, itemId);
						}
					}
					break;
				}
				case 4:
				{
					Intent sendIntent = null;
					if (shareEnabled)
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								// The share text comes from getListeningText, with the app-name
								// text used instead when it is empty.
								String text = getListeningText(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							track.type.isLiveStream();
							// Group 6 only records the item and shows the loading dialog.
							// onPrepareDialog for that dialog starts the actual fetch.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				}
				case 18:
				{
					// Group 18 rewinds a track's saved progress to 0. For the current track of the
					// playlist the service holds, the service also seeks to 0; otherwise only the
					// cache record is reset. Rows are redrawn only when something was reset.
					if (audioService != null && playlist != null)
					{
						boolean startedHere = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							startedHere = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							startedHere = true;
						}
						if (startedHere)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Groups 15 and 14 both start playback at the chosen position.
				case 15:
				{
					playTrackAt(itemId);
					break;
				}
				case 14:
				{
					playTrackAt(itemId);
					break;
				}
				// Groups 17 and 16 stop or pause the service, but only when it holds this playlist
				// and the chosen row is its current track.
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
				// Group 19 deletes the cached file. It calls the bound cache service directly, or
				// otherwise sends the DELETE intent to start the cache service with the item's
				// URI.
				case 19:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				// Groups 12 and 11 download a downloadable, non-live item without or with
				// autoplay. The third download argument mirrors the AUTOPLAY extra used when the
				// cache service is not bound.
				case 12:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev627090.app671081.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the screen in order: controls stub, button listeners, list, restored state, playlist
	 * source, volume stream, ad, rotation and colours. The playlist either arrives later through a
	 * manager broadcast or is built here from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197502_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, so RecyclerView can skip re-measuring it when
		// the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		this.layoutManager = layoutManager;
		boolean gettingTrackInfo = false;
		if (appNameId == -1)
		{
			appNameId = AppStrings.getLabelId(this);
		}
		// A non-null GettingTrackInfo item means a track-info fetch was in progress.
		// onPrepareDialog for the loading dialog reads the same field to start a fresh fetch. The
		// keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// When the manager is idle, an expandable playlist is loaded from the saved file. The age
		// limit is 0 if a track-info dialog is involved and one day (86400000 ms) otherwise. A
		// non-expandable one is built here from the four resource arrays and shown at once. When
		// the manager is busy, its broadcast will deliver the playlist, and only the expandable
		// flag and the spinner are set up.
		pendingRefresh = false;
		if (Audio197502_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			boolean expand = false;
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197502_track_types, R.array.Audio197502_track_files);
			if (playlistExpandable)
			{
				expand = true;
				needRefreshAction = true;
				long maxAgeMillis = 0L;
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAgeMillis = 0L;
				}
				else
				{
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			if (expand == false)
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio197502/playlist_671081_627090_197502";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio197502_track_files, R.array.Audio197502_track_titles, R.array.Audio197502_track_descriptions, R.array.Audio197502_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197502_track_types, R.array.Audio197502_track_files);
			}
			if (Audio197502_PlaylistManager.isExpanding(this))
			{
				startProgressSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors for theme colours until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the loading dialog cancels the running fetch and
	 * removes the dialog, so the next showDialog builds a new one. The track-info dialog keeps its
	 * inflated body in trackInfoView for onPrepareDialog and state saving. Its button and cancel
	 * listeners clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_LOADING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				}).a(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				}).b();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is forced onto the toolbar with its icon; otherwise it is removed.
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Only expandable playlists keep the refresh item, and a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startProgressSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any track-info fetch, stops the blinker and drops the service reference. Unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text, skipping it when it equals the no_track
	 * string, and appends the current item's URI when allowed. Without a service track it falls
	 * back to the playlist's current item, and then to the app-name text. Refresh saves the scroll
	 * position before re-expanding. The shuffle items set handled to false, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String description;
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							description = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = getListeningText(playlist.getCurrentItem());
				}
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppStrings.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		return(handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Scroll position and playback state are saved on every pause, so refreshList can return to
	 * the same row later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, stream, description) shows
	 * its heading, divider and text only when its text is non-empty. A missing title falls back to
	 * track_has_no_title. For the loading dialog, the right fetch is started for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView headingText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (headingText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						headingText.setText(trackInfoTitle);
					}
					else
					{
						headingText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistInfo != null)
					{
						artistInfo.setText(trackInfoArtist);
						artistInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistInfo != null)
					{
						artistInfo.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumInfo != null)
					{
						albumInfo.setText(trackInfoAlbum);
						albumInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumInfo != null)
					{
						albumInfo.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearInfo != null)
					{
						yearInfo.setText(trackInfoYear);
						yearInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearInfo != null)
					{
						yearInfo.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastInfo != null)
					{
						shoutcastInfo.setText(trackInfoShoutcast);
						shoutcastInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastInfo != null)
					{
						shoutcastInfo.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is posted to the view's queue instead of
							// applied immediately, so it runs on a later pass of the UI thread
							// after the new text is in place.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_LOADING_TRACK_INFO)
		{
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				// Stored tracks are read either from the app's assets through a file descriptor or
				// by a remote task on the URI. Live streams fetch stream metadata only when the
				// URI is not the one in lastBadHtml, and otherwise show the dialog with empty
				// metadata at once.
				if (!audioItem.type.isLiveStream())
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String uri = audioItem.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; for example folder
							// "audio" and URI "track1.mp3" open "audio/track1.mp3".
							if (folderPath != null && !"".equals(folderPath))
							{
								uri = folderPath + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new AudioLoadRunnable(this, audioItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
				else if (hasNewHtml(audioItem.uri))
				{
					pendingTrackInfoItem = audioItem;
					AudioItemCallback callback = new AudioItemCallback(this, audioItem);
					MetadataFetchTask task = new MetadataFetchTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.uri);
				}
				else
				{
					showTrackInfo(audioItem, TrackMetadata.empty());
				}
			}
			else if (handler != null)
			{
				// No pending item, as after a failed restore, posts the error runnable instead of
				// fetching.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences, so the menus agree
	 * with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int resId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					resId = R.id.shuffle_mode_off;
				}
				else
				{
					resId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = subMenu.findItem(resId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int resId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						resId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem modeItem = subMenu.findItem(resId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 set types 1, 2 and 4, and pendingIndex holds the list position. The
	 * pending pair is cleared for every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case FILE_PERMISSION_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_PERMISSION_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			}
			case FILE_PERMISSION_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed. The manager's saved status picks the action:
	 * EXPANDED re-expands, SAVED loads with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio197502_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	 * Marks that an instance is being retained across a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll offset is taken from the live view
	 * only while the info dialog is showing; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service with the START action unless already bound or binding; the
	 * connection casts the bound instance to AudioService. Then it registers the audio, ringtone
	 * and playlist receivers, each with the DEFAULT category and each only if not already
	 * registered. The final updateSeekBar catches up with anything the service did while the
	 * screen was stopped.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev627090.app671081.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev627090.app671081.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app671081.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app671081.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app671081.Audio197502.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart in turn. The playlist is saved first unless the manager is already saving or
	 * expanding it. The sync task is cancelled, the service unbound and the receivers
	 * unregistered, so no broadcast reaches a stopped screen. Cached title and seek bar views are
	 * dropped and looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio197502_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopProgressSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// swatchColor -1 means no toolbar colour, and the controls background is left as it is.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// textColor is passed on even when it is -1, in which case applyToolbarColors falls back
		// to the theme's toolbar colour.
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The base class calls this to install the activity's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog;
	 * the two must stay distinct.
	 */
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable so a recreated activity can
	 * restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, cancelled when the loading dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from any thread is visible to the UI thread's hasNewHtml check. It is
	 * saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
}
